/*
 * Contract for the dynamic feed using offset paging, the followed uploaders, and one uploader's
 * videos, paged by page number.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.DynamicFeedPage
import com.example.bilitv.core.model.PagedUps
import com.example.bilitv.core.model.PagedVideoCards

interface DynamicRepository {
    suspend fun getVideoFeed(offset: String? = null): DynamicFeedPage
    suspend fun getFollowingUps(page: Int): PagedUps
    suspend fun getUpVideos(mid: Long, page: Int): PagedVideoCards
}
