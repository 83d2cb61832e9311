/*
 * Wraps the search-square entries in a list; a missing list key decodes as an empty list.
 */
package com.example.bilitv.core.content.impl

import kotlinx.serialization.Serializable

@Serializable
internal data class SearchSquareTrending(
    val list: List<SearchSquareItem> = emptyList(),
)
