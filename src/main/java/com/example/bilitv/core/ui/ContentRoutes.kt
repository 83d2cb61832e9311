/*
 * Builds navigation route strings for the live, creator space, collection, comment and player
 * screens. Each builder returns null when an id is not positive or a bvid fails its pattern, so
 * callers can skip navigating; free text is encoded by routeValue.
 */
package com.example.bilitv.core.ui

import com.example.bilitv.core.model.CreatorCollectionId
import java.net.URLEncoder
import java.util.Locale

/**
 * URLEncoder writes a space as '+' and a literal '+' as %2B, so this swap only turns spaces into
 * %20, e.g. "a b" becomes "a%20b".
 */
private fun routeValue(value: String): String = URLEncoder
    .encode(value, "UTF-8")
    .replace("+", "%20")

/**
 * A blank title drops the query, e.g. roomId 5 gives "liveplayer/5".
 */
fun liveRoomRoute(roomId: Long, title: String = ""): String? = roomId
    .takeIf { it > 0L }
    ?.let { validRoomId -> "liveplayer/$validRoomId${if (title.isBlank()) "" else "?title=${routeValue(title)}"}" }

fun creatorSpaceRoute(
    mid: Long,
    name: String = "",
    faceUrl: String = "",
    description: String = "",
    followerCount: Long = -1L,
    videoCount: Long = -1L
): String? = mid.takeIf { it > 0 }?.let { validMid ->
    "space/$validMid" +
        "?name=${routeValue(name)}" +
        "&face=${routeValue(faceUrl)}" +
        "&description=${routeValue(description)}" +
        "&fans=$followerCount" +
        "&videos=$videoCount"
}

/**
 * Locale.ROOT keeps the lowercased kind segment the same under every device locale.
 */
fun creatorCollectionRoute(
    mid: Long,
    collection: CreatorCollectionId,
    title: String = ""
): String? = if (mid <= 0L || collection.id <= 0L) {
    null
} else {
    "space/$mid/collection/${collection.kind.name.lowercase(Locale.ROOT)}/${collection.id}?title=${routeValue(title)}"
}

fun videoCommentsRoute(aid: Long, title: String = ""): String? = aid
    .takeIf { it > 0L }
    ?.let { validAid -> "comments/$validAid?title=${routeValue(title)}" }

fun videoCommentRepliesRoute(
    aid: Long,
    rootId: Long,
    title: String = ""
): String? = if (aid <= 0L || rootId <= 0L) {
    null
} else {
    "comments/$aid/replies/$rootId?title=${routeValue(title)}"
}

fun videoCollectionPlayerRoute(bvid: String, cid: Long): String? = bvid
    .takeIf { it.matches(Regex("BV[0-9A-Za-z]{10}")) && cid > 0L }
    ?.let { "player/collection/$bvid/$cid" }
/**
 * Without a cid, the path ends in 0.
 */
fun videoCollectionPlayerRoute(bvid: String): String? = bvid
    .takeIf { it.matches(Regex("BV[0-9A-Za-z]{10}")) }
    ?.let { "player/collection/$bvid/0" }
