/*
 * Contract for account content: watch-later, favorites, likes, coins, following, and paged lists
 * of history, favorites, followed bangumi and liked videos.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard

interface AccountRepository {
    suspend fun getWatchLater(): List<VideoCard>
    suspend fun setWatchLater(aid: Long, inWatchLater: Boolean)
    suspend fun isInWatchLater(aid: Long): Boolean
    suspend fun getVideoInteractionState(aid: Long): VideoInteractionState
    suspend fun getFavoriteFolders(): List<FavoriteFolder>
    /**
     * By default, the per-video folder list is simply every folder, with no video-specific
     * filtering.
     */
    suspend fun getFavoriteFoldersForVideo(aid: Long): List<FavoriteFolder> = getFavoriteFolders()
    suspend fun addToFavorite(aid: Long, folderId: Long)
    suspend fun removeFromFavorite(aid: Long, folderId: Long)
    suspend fun isFavorite(aid: Long): Boolean
    suspend fun setFavorite(aid: Long, favorite: Boolean)
    suspend fun setLiked(bvid: String, liked: Boolean)
    /**
     * A null key requests the first page, and later pages pass the key returned in the previous
     * PageResult.
     */
    suspend fun getHistoryPage(cursorKey: String? = null): PageResult<VideoCard>
    suspend fun getFavoritesPage(folderId: Long, pageKey: String? = null): PageResult<VideoCard>
    suspend fun getBangumiFollowPage(vmid: String, type: Int, pageKey: String? = null): PageResult<VideoCard>
    suspend fun getLikedVideosPage(mid: String, pageKey: String? = null): PageResult<VideoCard>
    /**
     * Unless an implementation overrides them, the two following operations throw
     * IllegalStateException via error().
     */
    suspend fun setFollowing(mid: Long, following: Boolean): Unit =
        error("关注操作不可用")
    suspend fun isFollowing(mid: Long): Boolean = error("关注查询不可用")
    suspend fun addCoin(bvid: String, coinNumber: Int = 1)
}
