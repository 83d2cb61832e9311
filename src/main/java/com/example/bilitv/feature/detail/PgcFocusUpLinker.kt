package com.example.bilitv.feature.detail

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import com.example.bilitv.core.model.PgcSeason

/**
 * Wide layouts put two episodes in the first row, otherwise one; later rows keep the default
 * upward focus search.
 */
private class PgcFocusUpLinker(
    private val index: Int,
    private val wide: Boolean,
    private val season: PgcSeason,
    private val infoFocus: FocusRequester,
    private val playFocus: FocusRequester,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // Items in the first row move up to the info block, or to play when there is no info.
        if (index < if (wide) 2 else 1) {
            focusProperties.up = if (season.synopsis.isBlank() && season.actors.isBlank() && season.staff.isBlank()) playFocus else infoFocus
        }
    }
}
