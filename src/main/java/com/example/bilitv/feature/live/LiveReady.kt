/*
 * True when the first flag is false or a FocusRequester is present.
 */
package com.example.bilitv.feature.live

import androidx.compose.ui.focus.FocusRequester

internal fun isLiveReady(value: Pair<Boolean, FocusRequester?>): Boolean =
    !value.first || value.second != null
