/*
 * Holds the immutable state of the category browsing screen: the category and tab lists with their
 * selection, the filter catalog, the applied and draft filter options, the loaded cards with their
 * paging position, and the loading and error flags.
 */
package com.example.bilitv.feature.category

import com.example.bilitv.core.content.PgcFilterOptions
import com.example.bilitv.core.model.PgcFilterCatalog
import com.example.bilitv.core.model.VideoCard

/**
 * By default the general category list is shown with nothing selected, no items and no request
 * running. The view model bumps listGeneration each time a fresh list replaces the old one.
 */
data class CategoryUiState(
    val categories: List<CategoryInfo> = generalCategories,
    val selectedCategory: String? = null,
    val pgcTabs: List<PgcTab> = emptyList(),
    val selectedPgcTab: PgcTab? = null,
    val filterCatalog: PgcFilterCatalog? = null,
    val filterOptions: PgcFilterOptions? = null,
    val appliedSummary: String = "",
    val pendingSummary: String? = null,
    val items: List<VideoCard> = emptyList(),
    val page: Int = 0,
    val nextCursor: Long? = null,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val listGeneration: Long = 0,
    val filterPanelOpen: Boolean = false,
    val filterDraft: PgcFilterOptions? = null,
)
