/*
 * Maps a watch-history item to a VideoCard, preferring the nested history record's bvid and
 * positive oid over the item's own fields.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.dto.HistoryItemDto

internal fun HistoryItemDto.toVideoCard(): VideoCard {
    val business = history?.business.orEmpty()
    val seasonId = if (business == "pgc") {
        // A non-positive kid falls back to parsing the uri; non-pgc items never get a season id.
        kid.takeIf { it > 0 } ?: seasonIdFromUri(uri)
    } else {
        null
    }
    return VideoCard(
        bvid = history?.bvid.orEmpty().ifBlank { bvid },
        title = title,
        coverUrl = cover.ifBlank { pic },
        duration = duration,
        viewCount = 0,
        ownerName = author_name,
        seasonId = seasonId,
        aid = history?.oid?.takeIf { it > 0 } ?: aid,
        epId = history?.epid?.takeIf { it > 0 },
    )
}

private fun seasonIdFromUri(uri: String): Long? {
    // Matches ss plus digits as a whole path segment, so "/bangumi/play/ss123?x" gives 123.
    val match = Regex("""(?:^|/)ss(\d+)(?:[/?#]|$)""").find(uri) ?: return null
    return match.groupValues.getOrNull(1)?.toLongOrNull()?.takeIf { it > 0 }
}
