/*
 * Immutable snapshot of the dynamic screen, published by DynamicViewModel. It holds login and
 * account key, the followed ups list with its paging flags, the selected mid (0L for the combined
 * feed), video cards, loading flags and feed item counters.
 */
package com.example.bilitv.feature.dynamic

import com.example.bilitv.core.model.UpInfo
import com.example.bilitv.core.model.VideoCard

data class DynamicUiState(
    val isLoggedIn: Boolean = false,
    val accountKey: String = "guest",
    val items: List<VideoCard> = emptyList(),
    val followingUps: List<UpInfo> = emptyList(),
    val selectedUpMid: Long = 0L,
    val upsLoading: Boolean = false,
    val upsHasMore: Boolean = false,
    val upsError: String? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
    val manualLoadMoreRequired: Boolean = false,
    val feedRawItemCount: Int = 0,
    val feedIgnoredNonVideoCount: Int = 0,
    val feedUnmappedVideoCount: Int = 0,
)
