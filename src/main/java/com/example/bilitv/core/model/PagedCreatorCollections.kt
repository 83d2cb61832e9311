/*
 * Carries one page of creator collections and its paging state.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as an empty page 1.
 */
@Serializable
data class PagedCreatorCollections(
    val items: List<CreatorCollection> = emptyList(),
    val hasMore: Boolean = false,
    val page: Int = 1,
    val totalCount: Long? = null,
)
