/*
 * Keeps only usable search results whose stable ids are non-blank and not seen before, preserving
 * input order.
 */
package com.example.bilitv.feature.search

import com.example.bilitv.core.model.SearchResult

internal fun distinctSearchResults(
    items: List<SearchResult>,
    knownStableIds: Set<String> = emptySet()
): List<SearchResult> {
    // This is a new mutable copy, so the caller's set stays unchanged. For example, with known ids
    // {a}, items with ids a, b, b yield only b.
    val seen = knownStableIds.toMutableSet()
    return buildList {
        items.forEach { item ->
            val usable = when (item) {
                is SearchResult.Video -> item.item.seasonId?.let { it > 0L } ?: item.item.bvid.isNotBlank()
                is SearchResult.Creator -> item.mid > 0L && item.name.isNotBlank()
                is SearchResult.LiveRoom -> item.roomId > 0L && item.title.isNotBlank()
            }
            if (usable && item.stableId.isNotBlank() && seen.add(item.stableId)) {
                add(item)
            }
        }
    }
}
