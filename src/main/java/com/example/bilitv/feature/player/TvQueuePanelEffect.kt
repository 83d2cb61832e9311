/*
 * Closed set of panel outcomes: play at an index, retry, cancel-and-close, or close.
 */
package com.example.bilitv.feature.player

sealed interface TvQueuePanelEffect {
    data class Play(val index: Int) : TvQueuePanelEffect
    data object Retry : TvQueuePanelEffect
    data object CancelAndClose : TvQueuePanelEffect
    data object Close : TvQueuePanelEffect
}
