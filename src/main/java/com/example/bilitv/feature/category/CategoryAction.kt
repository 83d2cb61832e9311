/*
 * Closed set of inputs the category screen can receive. Because the interface is sealed, a when
 * over it can cover every case without an else branch.
 */
package com.example.bilitv.feature.category

sealed interface CategoryAction {
    data class CategorySelected(val categoryId: String) : CategoryAction
    data class PgcTabSelected(val tab: PgcTab) : CategoryAction
    /**
     * Data objects carry no payload and are singletons, so matching them needs no fields and
     * equality is by identity.
     */
    data object OpenFilterPanel : CategoryAction
    data object CloseFilterPanel : CategoryAction
    data class FilterSelected(val field: String, val value: String) : CategoryAction
    data class FilterOrderSelected(val order: Int) : CategoryAction
    data class FilterDirectionSelected(val direction: Int) : CategoryAction
    data object ResetFilters : CategoryAction
    data object ApplyFilterDraft : CategoryAction
    data object ResetFilterDraft : CategoryAction
    data object Refresh : CategoryAction
    data object LoadMore : CategoryAction
    data object Enter : CategoryAction
    data object Retry : CategoryAction
}
