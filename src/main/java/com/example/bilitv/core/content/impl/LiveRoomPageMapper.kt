/*
 * Checks one page of area live rooms against the requested area and page, maps each row to a
 * LiveRoom, and works out paging. Any inconsistency throws LiveResponseFormatException with a
 * field path and rejects the whole page.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.LiveRoom
import com.example.bilitv.core.model.LiveRoomListSource
import com.example.bilitv.core.model.PagedLiveRooms
import com.example.bilitv.core.network.dto.LiveAreaRoomPageDto

const val LIVE_AREA_PAGE_SIZE = 30

fun mapLiveAreaRoomPage(
    data: LiveAreaRoomPageDto?,
    parentAreaId: Int,
    areaId: Int?,
    page: Int,
): PagedLiveRooms {
    // Bad arguments fail with IllegalArgumentException from require, not with the format
    // exception.
    require(parentAreaId > 0 && (areaId == null || areaId > 0) && page > 0)
    data ?: throw LiveResponseFormatException("data")
    val count = data.count?.takeIf { it >= 0 } ?: throw LiveResponseFormatException("data.count")
    val rawRooms = data.list ?: throw LiveResponseFormatException("data.list")
    // A page larger than the fixed page size, or a page with rows when count is zero, counts as
    // malformed.
    if (rawRooms.size > LIVE_AREA_PAGE_SIZE || (count == 0 && rawRooms.isNotEmpty())) {
        throw LiveResponseFormatException("data.list")
    }

    val seenRoomIds = mutableSetOf<Long>()
    val rooms = rawRooms.mapIndexed { index, dto ->
        val roomId = dto.roomid?.takeIf { it > 0 }
            ?: throw LiveResponseFormatException("data.list[$index].roomid")
        // A repeated room id is reported at its second occurrence.
        if (!seenRoomIds.add(roomId)) throw LiveResponseFormatException("data.list[$index].roomid")

        val rowParentIds = listOfNotNull(dto.parentAreaV2Id, dto.parentId)
        val rowAreaIds = listOfNotNull(dto.areaV2Id, dto.areaId)
        // Missing ids are skipped, so a row with none passes. A null areaId skips the area check.
        if (!(rowParentIds.all { it == parentAreaId } && (areaId == null || rowAreaIds.all { it == areaId }))) {
            throw LiveResponseFormatException("data.list")
        }

        // Cover falls back through cover, user cover and system cover, then keyframe, which may be
        // empty.
        val cover = listOf(dto.cover, dto.userCover, dto.systemCover).firstOrNull { !it.isNullOrBlank() }
            ?: dto.keyframe.orEmpty()
        LiveRoom(
            roomId = roomId,
            title = dto.title.orEmpty(),
            coverUrl = cover,
            ownerName = dto.uname.orEmpty(),
            onlineCount = (dto.online ?: 0L).coerceAtLeast(0L),
            areaName = dto.areaV2Name?.takeIf { it.isNotBlank() } ?: dto.areaName.orEmpty(),
            parentAreaName = dto.parentAreaV2Name?.takeIf { it.isNotBlank() }
                ?: dto.parentName.orEmpty(),
        )
    }
    // Long math avoids Int overflow. With count 61, page 2 gives 60 < 61, so nextPage is 3. With
    // count 60, paging ends.
    val hasNextPage = page.toLong() * LIVE_AREA_PAGE_SIZE < count

    return PagedLiveRooms(
        items = rooms,
        page = page,
        source = LiveRoomListSource.AREA_PAGE,
        parentAreaId = parentAreaId,
        areaId = areaId,
        pageSize = LIVE_AREA_PAGE_SIZE,
        totalCount = count,
        nextPage = (page + 1).takeIf { hasNextPage },
    )
}
