/*
 * Pairs the next favorite panel state with an optional effect for the caller.
 */
package com.example.bilitv.feature.player

internal data class TvFavoritePanelTransition(
    val state: TvFavoritePanelState,
    val effect: TvFavoritePanelEffect? = null
)
