/*
 * Pairs the next coin panel state with an optional effect for the caller.
 */
package com.example.bilitv.feature.player

internal data class TvCoinPanelTransition(val state: TvCoinPanelState, val effect: TvCoinPanelEffect? = null)
