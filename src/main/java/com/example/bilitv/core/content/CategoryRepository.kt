/*
 * Contract for category content: rankings by rid, plus PGC recommendations, ranks, filtered
 * listings and filter catalogs keyed by seasonType.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.PagedPgcRecommendations
import com.example.bilitv.core.model.PagedPgcVideos
import com.example.bilitv.core.model.PgcFilterCatalog
import com.example.bilitv.core.model.VideoCard

interface CategoryRepository {
    suspend fun getRanking(rid: Int): List<VideoCard>
    suspend fun getPgcRecommendations(seasonType: Int, cursor: Long? = null): PagedPgcRecommendations
    suspend fun getPgcRank(seasonType: Int): List<VideoCard>
    /**
     * An overload taking an optional day beside the single-argument form, and implementations must
     * provide both.
     */
    suspend fun getPgcRank(seasonType: Int, day: Int?): List<VideoCard>
    suspend fun getPgcFilter(seasonType: Int, options: PgcFilterOptions, page: Int = 1): PagedPgcVideos
    suspend fun getPgcFilterCatalog(seasonType: Int): PgcFilterCatalog
}
