/*
 * Lists every action the search screen can emit, as a sealed set so a `when` over it can be
 * exhaustive. Parameterless actions are singleton objects, and the rest carry their input.
 */
package com.example.bilitv.feature.search

sealed interface SearchAction {
    data class QueryChanged(val query: String) : SearchAction
    data class CategoryChanged(val category: SearchCategory) : SearchAction
    data class OrderChanged(val order: String) : SearchAction
    data object Submit : SearchAction
    data class SuggestionClicked(val keyword: String) : SearchAction
    data class DeleteHistoryKeyword(val keyword: String) : SearchAction
    data object ClearHistory : SearchAction
    data object LoadMore : SearchAction
    data object RefreshHotSearches : SearchAction
    data object Clear : SearchAction
}
