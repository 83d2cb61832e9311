/*
 * Runs the save callback on focus changes, but only when the new state is focused.
 */
package com.example.bilitv.feature.detail

import androidx.compose.ui.focus.FocusState

internal class FocusSaveHandler(
    private val save: () -> Unit
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        if (state.isFocused) save()
    }
}
