/*
 * Contract for a creator's profile, their collections, and their videos or the videos of one
 * collection, all paged by page number, with videos ordered latest first by default.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.CreatorProfile
import com.example.bilitv.core.model.CreatorVideoOrder
import com.example.bilitv.core.model.PagedCreatorCollections
import com.example.bilitv.core.model.PagedVideoCards

interface CreatorRepository {
    suspend fun getProfile(mid: Long): CreatorProfile
    suspend fun getCollections(mid: Long, page: Int): PagedCreatorCollections
    suspend fun getVideos(
        mid: Long,
        page: Int,
        order: CreatorVideoOrder = CreatorVideoOrder.LATEST,
    ): PagedVideoCards
    suspend fun getCollectionVideos(
        mid: Long,
        collection: CreatorCollectionId,
        page: Int,
    ): PagedVideoCards
}
