/*
 * Maps a raw search DTO into one of the app's SearchResult variants, chosen by the searchType the
 * caller asked for. toSearchResult drops items whose own type disagrees, then routes by searchType
 * into a video, season, creator or live-room shape. Each shape takes fallback fields in a fixed
 * order and passes display text through SearchTextSanitizer. reportedLiveStatus settles a
 * creator's live flag from either a numeric status or a loosely typed JSON value.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.CreatorKind
import com.example.bilitv.core.model.SearchItem
import com.example.bilitv.core.model.SearchResult
import com.example.bilitv.core.network.dto.SearchResultItem
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

internal fun SearchResultItem.toSearchResult(searchType: String): SearchResult? {
    // A blank item type is accepted, so only an explicit mismatch is dropped; for example, type
    // "bili_user" under searchType "video" returns null.
    if (type.isNotBlank() && type != searchType) return null
    return when {
        searchType == "video" && bvid.isNotBlank() -> SearchResult.Video(
            SearchItem(
                bvid = bvid,
                title = SearchTextSanitizer.plainText(title),
                coverUrl = pic,
                description = SearchTextSanitizer.plainText(description),
                viewCount = play,
                ownerName = SearchTextSanitizer.plainText(author),
                publishedAtEpochSeconds = pubdate,
                durationSeconds = parseSearchDurationSeconds(duration)
            )
        )

        (searchType == "media_bangumi" || searchType == "media_ft") && seasonId > 0L -> {
            // Bangumi and film entries carry no bvid, so the item is keyed by seasonId with an
            // empty bvid. The owner label is a fixed category string, not a person.
            SearchResult.Video(
                SearchItem(
                    bvid = "",
                    title = SearchTextSanitizer.plainText(title),
                    coverUrl = cover.ifBlank { pic },
                    description = SearchTextSanitizer.plainText(desc.ifBlank { description }),
                    viewCount = play,
                    ownerName = if (searchType == "media_bangumi") "番剧" else "影视",
                    publishedAtEpochSeconds = if (pubtime > 0L) pubtime else pubdate,
                    seasonId = seasonId
                )
            )
        }

        (searchType == "bili_user" && mid > 0L) ||
            (searchType == "live_user" && (uid > 0L || mid > 0L)) -> {
            // Live-user hits prefer uid and fall back to mid; uid 0 with mid 42 gives creator id
            // 42.
            val creatorId = when (searchType) {
                "live_user" -> when {
                    uid > 0L -> uid
                    else -> mid
                }
                else -> mid
            }
            val creatorName = SearchTextSanitizer.plainText(uname.ifBlank { author }).trim()
            val creatorCover = when (searchType) {
                "live_user" -> uface.ifBlank { face.ifBlank { upic } }
                else -> upic.ifBlank { face.ifBlank { uface } }
            }
            val creatorSignature = SearchTextSanitizer.plainText(usign.ifBlank { sign.ifBlank { description } }).trim()
            // For live users, a negative attentions counts as absent and fans is used instead,
            // while an attentions of 0 still wins.
            val creatorFollowerCount = when (searchType) {
                "live_user" -> if (attentions >= 0) attentions else fans
                else -> fans
            }
            val creatorVideoCount = videos
            val creatorKind = if (searchType == "live_user") {
                CreatorKind.LIVE
            } else {
                CreatorKind.VIDEO
            }
            // roomId wins over roomIdSnakeCase, and 0 means no known room.
            val liveRoomId = when {
                roomId > 0L -> roomId
                roomIdSnakeCase > 0L -> roomIdSnakeCase
                else -> 0L
            }
            val liveStatus = reportedLiveStatus()
            // A creator whose cleaned name is blank is discarded, so the caller gets null rather
            // than a nameless card.
            SearchResult.Creator(
                mid = creatorId,
                name = creatorName,
                faceUrl = creatorCover,
                description = creatorSignature,
                followerCount = creatorFollowerCount,
                videoCount = creatorVideoCount,
                kind = creatorKind,
                liveRoomId = liveRoomId,
                liveStatus = liveStatus
            ).takeIf { it.name.isNotBlank() }
        }

        searchType == "live_room" && (roomId > 0L || roomIdSnakeCase > 0L) -> {
            val resolvedRoomId = when {
                roomId > 0L -> roomId
                roomIdSnakeCase > 0L -> roomIdSnakeCase
                else -> 0L
            }
            // Cover, owner and area each fall back through alternate fields from left to right,
            // and a room whose cleaned title is blank is dropped.
            SearchResult.LiveRoom(
                roomId = resolvedRoomId,
                title = SearchTextSanitizer.plainText(title).trim(),
                coverUrl = user_cover.ifBlank { cover.ifBlank { pic } },
                ownerName = SearchTextSanitizer.plainText(uname.ifBlank { author }).trim(),
                areaName = SearchTextSanitizer.plainText(
                    categoryName.ifBlank { areaV2Name.ifBlank { area_name.ifBlank { parentAreaName } } }
                ).trim(),
                onlineCount = online
            ).takeIf { it.title.isNotBlank() }
        }

        else -> null
    }
}

/**
 * A non-negative liveStatus is returned as is; otherwise isLive decides, with true/false giving
 * 1/0, integer 0 or 1 passed through, and any other value, such as 2 or a non-primitive, giving
 * -1.
 */
private fun SearchResultItem.reportedLiveStatus(): Int {
    if (liveStatus >= 0) return liveStatus
    val primitive = isLive as? JsonPrimitive ?: return -1
    primitive.booleanOrNull?.let { return if (it) 1 else 0 }
    primitive.intOrNull?.takeIf { it == 0 || it == 1 }?.let { return it }
    return -1
}
