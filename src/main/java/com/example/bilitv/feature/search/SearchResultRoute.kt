/*
 * Turns a search result into a navigation route string, or null when the result cannot be opened.
 */
package com.example.bilitv.feature.search

import com.example.bilitv.core.model.CreatorKind
import com.example.bilitv.core.model.SearchResult
import com.example.bilitv.core.ui.creatorSpaceRoute
import com.example.bilitv.core.ui.liveRoomRoute
import com.example.bilitv.core.ui.videoCardDetailRoute

/**
 * A video with a positive seasonId opens the pgc detail page, so seasonId 42 gives
 * "detail/pgc/42". A null or non-positive seasonId falls back to the normal video card route.
 */
fun searchResultRoute(result: SearchResult): String? = when (result) {
    is SearchResult.Video -> result.item.seasonId?.takeIf { it > 0 }?.let { "detail/pgc/$it" }
        ?: videoCardDetailRoute(result.item)
    is SearchResult.LiveRoom -> liveRoomRoute(result.roomId, result.title)
    is SearchResult.Creator -> if (result.mid <= 0) {
        // A creator whose mid is zero or less cannot be routed.
        null
    } else if (result.kind == CreatorKind.LIVE && result.liveStatus == 1 && result.liveRoomId > 0) {
        liveRoomRoute(result.liveRoomId, result.name)
    } else {
        creatorSpaceRoute(
            mid = result.mid,
            name = result.name,
            faceUrl = result.faceUrl,
            description = result.description,
            followerCount = result.followerCount,
            videoCount = result.videoCount,
        )
    }
}
