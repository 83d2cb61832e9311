/*
 * Holds the whole creator space screen as one immutable value: the profile section, the videos tab
 * with its shown, in-flight and failed orders, and the collections tab, each with its own loading,
 * paging and error fields.
 */
package com.example.bilitv.feature.dynamic

import com.example.bilitv.core.model.CreatorCollection
import com.example.bilitv.core.model.CreatorProfile
import com.example.bilitv.core.model.CreatorVideoOrder
import com.example.bilitv.core.model.VideoCard

data class UpSpaceUiState(
    val mid: Long = 0,
    val profile: CreatorProfile? = null,
    val profileLoading: Boolean = false,
    val profileError: String? = null,
    val tab: UpSpaceTab = UpSpaceTab.VIDEOS,
    val order: CreatorVideoOrder = CreatorVideoOrder.LATEST,
    val pendingOrder: CreatorVideoOrder? = null,
    val failedOrder: CreatorVideoOrder? = null,
    val items: List<VideoCard> = emptyList(),
    val videoContentRevision: Long = 0,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
    val manualLoadMoreRequired: Boolean = false,
    val collections: List<CreatorCollection> = emptyList(),
    val collectionsContentRevision: Long = 0,
    val collectionsLoading: Boolean = false,
    val collectionsLoadingMore: Boolean = false,
    val collectionsHasMore: Boolean = false,
    val collectionsError: String? = null,
    val collectionsManualLoadMoreRequired: Boolean = false,
)
