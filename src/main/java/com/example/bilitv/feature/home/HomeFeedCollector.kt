/*
 * Writes home feed emissions into the UI state, acting differently depending on whether the
 * selected category is recommend or popular. Only a non-null feed on one of these tabs clears
 * loading and error.
 */
package com.example.bilitv.feature.home

import com.example.bilitv.core.model.HomeFeed
import kotlinx.coroutines.flow.FlowCollector

internal class HomeFeedCollector(private val viewModel: HomeViewModel) : FlowCollector<HomeFeed?> {
    override suspend fun emit(value: HomeFeed?) {
        with(viewModel) {
            val categoryId = _uiState.value.selectedCategoryId
            val isRecommendation = categoryId in setOf("recommend", "popular")
            if (value != null && isRecommendation) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = null,
                    sections = value.sections
                )
            } else if (!isRecommendation) {
                // Feeds for other categories only replace the sections; loading and error are left as they are.
                _uiState.value = _uiState.value.copy(
                    sections = value?.sections.orEmpty()
                )
            } else {
                // A null feed on a recommendation tab empties the sections but leaves loading and
                // error unchanged.
                _uiState.value =
                    _uiState.value.copy(loading = _uiState.value.loading, sections = value?.sections.orEmpty())
            }
        }
    }
}
