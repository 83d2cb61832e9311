/*
 * Reports ready when no initial focus is needed or the first item's focus requester exists.
 */
package com.example.bilitv.feature.mine

import androidx.compose.ui.focus.FocusRequester

private suspend fun readyState(state: Pair<Boolean, FocusRequester?>): Boolean {
    val (needsInitialFocus, firstItemFocusRequester) = state
    return !needsInitialFocus || firstItemFocusRequester != null
}
