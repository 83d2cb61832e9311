/*
 * Makes a subtree one focus group that refuses Enter-direction focus entry while the sidebar holds
 * focus.
 */
package com.example.bilitv.core.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties

@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.retainSidebarFocus(sidebarHasFocus: Boolean): Modifier =
    this.focusProperties {
        // Only FocusDirection.Enter is cancelled, so arrow-key moves into the group still work.
        enter = { direction ->
            if (sidebarHasFocus && direction == FocusDirection.Enter) {
                FocusRequester.Cancel
            } else {
                FocusRequester.Default
            }
        }
    }.focusGroup()
