/*
 * Immutable state for one creator's collection screen: mid and collection, loaded cards with a
 * revision number, loading and paging flags, and an error message.
 */
package com.example.bilitv.feature.dynamic

import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.VideoCard

data class UpCollectionUiState(
    val mid: Long = 0L,
    val collection: CreatorCollectionId? = null,
    val items: List<VideoCard> = emptyList(),
    val contentRevision: Long = 0L,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val manualLoadMoreRequired: Boolean = false,
    val error: String? = null,
)
