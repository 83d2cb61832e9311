/*
 * Pairs the resulting focus with an optional effect, which defaults to none.
 */
package com.example.bilitv.feature.player

data class TvQueuePanelTransition(val focus: TvInteractionFocus, val effect: TvQueuePanelEffect? = null)
