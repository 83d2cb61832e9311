/*
 * Declares suspend live-room queries: areas, recommended rooms, per-area rooms and room play URLs.
 * The paged variants by default throw UnsupportedOperationException, so an implementation must
 * override them before callers use them. By default, getRoomPlaybackInfo wraps getRoomPlayUrl's
 * URL together with the preferred quality, and returns null when there is no URL.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.LiveArea
import com.example.bilitv.core.model.LivePlaybackInfo
import com.example.bilitv.core.model.LiveRoom
import com.example.bilitv.core.model.PagedLiveRooms

interface LiveRepository {
    suspend fun getAreas(): List<LiveArea>
    suspend fun getRecommendRooms(page: Int = 1): List<LiveRoom>
    suspend fun getRecommendRoomPage(page: Int = 1): PagedLiveRooms =
        throw UnsupportedOperationException("直播推荐快照尚未实现")
    suspend fun getAreaRooms(parentAreaId: Int, areaId: Int? = null, page: Int = 1): List<LiveRoom>
    suspend fun getAreaRoomPage(parentAreaId: Int, areaId: Int? = null, page: Int = 1): PagedLiveRooms =
        throw UnsupportedOperationException("直播分区分页尚未实现")
    suspend fun getRoomPlayUrl(roomId: Long): String?
    suspend fun getRoomPlaybackInfo(roomId: Long, preferredQuality: Int): LivePlaybackInfo? =
        getRoomPlayUrl(roomId)?.let { LivePlaybackInfo(it, preferredQuality) }
}
