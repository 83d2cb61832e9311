/*
 * Holds the live-room list screen's state as one immutable value: the loaded rooms, the area and
 * sub-area choice, paging, loading flags and error details.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.model.LiveArea
import com.example.bilitv.core.model.LiveRoom
import com.example.bilitv.core.model.LiveRoomListSource

/**
 * The defaults describe an empty first screen: the selected area is the only listed area and has
 * no id, the page is 0 with no next page, and nothing is loading.
 */
data class LiveUiState(
    val rooms: List<LiveRoom> = emptyList(),
    val areas: List<String> = listOf("全部"),
    val areaTree: List<LiveArea> = emptyList(),
    val selectedArea: String = "全部",
    val selectedAreaId: Int? = null,
    val subAreas: List<String> = emptyList(),
    val selectedSubArea: String = "全部",
    val selectedSubAreaId: Int? = null,
    val accountKey: String = "guest",
    val page: Int = 0,
    val nextPage: Int? = null,
    val hasMore: Boolean = false,
    val source: LiveRoomListSource? = null,
    val totalCount: Int? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val catalogWarning: String? = null,
    val error: String? = null,
    val errorType: LiveLoadError? = null,
    val contentRevision: Long = 0L,
    val firstRoomFocus: Long? = null,
)
