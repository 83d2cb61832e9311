/*
 * Coin panel effects: submit an amount, or close the panel.
 */
package com.example.bilitv.feature.player

internal sealed interface TvCoinPanelEffect {
    data class Submit(val number: Int) : TvCoinPanelEffect
    data object Close : TvCoinPanelEffect
}
