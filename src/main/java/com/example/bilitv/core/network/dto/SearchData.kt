/*
 * Decodes one page of search results: the item list through a custom list serializer, result and
 * page counts, page size and page info keyed by string.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchData(
    @Serializable(with = SearchResultListSerializer::class) val result: List<SearchResultItem> = emptyList(),
    val numResults: Int = 0,
    val numPages: Int = 0,
    @SerialName("pagesize") val pageSize: Int = 0,
    @SerialName("pageinfo") val pageInfo: Map<String, SearchPageInfo> = emptyMap()
)
