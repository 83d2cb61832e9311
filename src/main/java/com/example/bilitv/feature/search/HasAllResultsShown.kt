/*
 * True once index reaches the results count, e.g. index 20 with 20 results.
 */
package com.example.bilitv.feature.search

import androidx.compose.runtime.State

private fun hasAllResultsShown(index: Int, uiState: State<SearchUiState>): Boolean {
    return index >= uiState.value.results.size
}
