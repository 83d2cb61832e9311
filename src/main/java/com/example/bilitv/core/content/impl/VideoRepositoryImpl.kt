package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.model.VideoDetail
import com.example.bilitv.core.model.VideoPage
import com.example.bilitv.core.network.dto.VideoViewData

/**
 * creatorMid falls back to 0 for a missing or non-positive mid; collection is null when the season
 * fails its id or mid check.
 */
internal fun VideoViewData.toVideoDetail(): VideoDetail = VideoDetail(
    bvid = bvid,
    aid = aid,
    title = title,
    description = description,
    authorName = owner?.name.orEmpty(),
    authorFaceUrl = owner?.face.orEmpty(),
    viewCount = stat?.view ?: 0,
    danmakuCount = stat?.danmaku ?: 0,
    durationSeconds = duration,
    coverUrl = pic,
    pages = pages.map { VideoPage(it.cid, it.page, it.part, it.duration) },
    availableQualities = emptyList(),
    publishTime = pubdate,
    creatorMid = owner?.mid?.takeIf { it > 0 } ?: 0L,
    collection = ugcSeason?.toVideoCollection(),
)

/**
 * A blank bvid yields no card; other fields pass through unclamped.
 */
internal fun VideoViewData.toRelatedVideoCard(): VideoCard? {
    if (bvid.isBlank()) return null
    return VideoCard(
        bvid = bvid,
        title = title,
        coverUrl = pic,
        durationSeconds = duration,
        viewCount = stat?.view ?: 0,
        authorName = owner?.name.orEmpty(),
        aid = aid,
        publishTime = pubdate,
    )
}
