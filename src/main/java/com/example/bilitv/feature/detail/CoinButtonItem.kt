/*
 * Renders the coin button: its label reports whether the coin result is uncertain, unconfirmed or
 * counted, and every click sends a coin request to the view model.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.CoinButtonItem(
    viewModel: DetailViewModel,
    uiState: State<DetailUiState>,
) {
    val state = uiState.value
    ActionButton(
        text = when {
            // Uncertainty is checked first, so it shows even when relation data has not loaded.
            state.coinResultUncertain -> "投币结果待核实"
            !state.relationLoaded -> "投币状态未确认"
            else -> "投币 · 已投${state.coinCount}"
        },
        checked = false,
        onClick = { viewModel.dispatch(DetailAction.RequestCoin) },
    )
}
