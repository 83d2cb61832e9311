package com.example.bilitv.feature.search

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Focus is always requested; a null keyboard controller skips only the show step.
 */
internal suspend fun openKeyboard(
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    focusRequester.requestFocus()
    // Wait one frame so the focus change is applied before showing the keyboard.
    withFrameNanos {  }
    keyboardController?.show()
}
