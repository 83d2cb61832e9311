/*
 * Immutable snapshot of the search screen state: query, category, order, suggestions, results with
 * paging fields, recent queries, loading flags and an optional error. The defaults describe an
 * idle screen with no query.
 */
package com.example.bilitv.feature.search

import com.example.bilitv.core.model.SearchResult
import com.example.bilitv.core.model.SearchSuggestion

data class SearchUiState(
    val query: String = "",
    val category: SearchCategory = SearchCategory.VIDEO,
    val order: String = "",
    val suggestions: List<SearchSuggestion> = emptyList(),
    val results: List<SearchResult> = emptyList(),
    val recentQueries: List<String> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val nextPageKey: String? = null,
    val hasMore: Boolean = false,
    val error: String? = null,
    /**
     * 当前查询成功返回但没有符合分类条件的结果。
     */
    val isEmpty: Boolean = false
)
