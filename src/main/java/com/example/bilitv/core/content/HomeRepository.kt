/*
 * Declares home-feed access: a Flow of nullable HomeFeed, a suspend refresh whose force flag
 * defaults to false, paged fetches returning PageResult of VideoCard, and an account-feed
 * invalidation call.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.HomeFeed
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard

import kotlinx.coroutines.flow.Flow

interface HomeRepository {
    fun observeHome(): Flow<HomeFeed?>
    suspend fun refreshHome(force: Boolean = false)
    suspend fun fetchFeedMore(sectionId: String, key: String? = null): PageResult<VideoCard>
    /** 频道推荐首屏 */
    suspend fun fetchChannelFeed(rid: Int, displayId: Int = 1): PageResult<VideoCard>

    fun invalidateAccountFeed()
}
