/*
 * Defines suspend calls for video details by bvid or aid, related videos, PGC seasons, collection
 * pages and playback descriptors: ordinary videos go through a PlaybackRequest and episodes
 * through an epId.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.PgcSeason
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackRequest
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.model.VideoCollection
import com.example.bilitv.core.model.VideoCollectionPage
import com.example.bilitv.core.model.VideoDetail

interface VideoRepository {
    suspend fun getDetail(bvid: String): VideoDetail

    suspend fun getDetailByAid(aid: Long): VideoDetail

    suspend fun getRelatedVideos(bvid: String): List<VideoCard>

    suspend fun getPgcSeason(seasonId: Long): PgcSeason

    suspend fun getVideoCollectionPage(
        collection: VideoCollection,
        afterAid: Long = 0,
    ): VideoCollectionPage {
        // The default body throws UnsupportedOperationException, so only implementations that
        // override it support collection paging. Callers may omit afterAid.
        throw UnsupportedOperationException("合集分页接口尚未提供")
    }

    suspend fun getPgcPlayback(
        epId: Long,
        quality: Int?,
        bvid: String = "",
        aid: Long = 0L,
        cid: Long = 0L,
    ): PlaybackDescriptor

    suspend fun getPlayback(request: PlaybackRequest): PlaybackDescriptor
}
