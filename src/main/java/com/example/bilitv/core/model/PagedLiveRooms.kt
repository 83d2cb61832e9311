/*
 * One serializable page of live rooms, with its source, optional area filters and paging data.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PagedLiveRooms(
    val items: List<LiveRoom>,
    val page: Int,
    val source: LiveRoomListSource,
    val parentAreaId: Int? = null,
    val areaId: Int? = null,
    val pageSize: Int? = null,
    val totalCount: Int? = null,
    val nextPage: Int? = null
) {
    /**
     * True exactly when nextPage is set.
     */
    val hasMore: Boolean
        get() = nextPage != null
}
