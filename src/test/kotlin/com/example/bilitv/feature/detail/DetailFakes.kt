package com.example.bilitv.feature.detail

import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.CommentRepository
import com.example.bilitv.core.content.FavoriteFolder
import com.example.bilitv.core.content.VideoInteractionState
import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.model.CommentPage
import com.example.bilitv.core.model.CommentRepliesPage
import com.example.bilitv.core.model.CommentSort
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.PgcSeason
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackRequest
import com.example.bilitv.core.model.QrLoginState
import com.example.bilitv.core.model.UserSession
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.model.VideoDetail
import com.example.bilitv.core.model.VideoPage
import com.example.bilitv.core.model.WebQrChallenge
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow

// In-memory stand-ins of the repository interfaces: they keep the account's state, so a write is
// seen by the next read, and log every write.

fun video(bvid: String, aid: Long) = VideoDetail(
    bvid = bvid, aid = aid, title = "T$aid", description = "", ownerName = "up", ownerAvatar = "",
    viewCount = 1, danmakuCount = 0, duration = 60, coverUrl = "",
    pages = listOf(VideoPage(aid * 10 + 1, 1, "p1", 30), VideoPage(aid * 10 + 2, 2, "p2", 30)), tags = emptyList(),
)

fun card(bvid: String) = VideoCard(bvid, "t", "", 1, 1, "up")

class FakeVideoRepository(vararg details: VideoDetail) : VideoRepository {
    val byBvid = details.associateBy { it.bvid }
    var related: () -> List<VideoCard> = { emptyList() }
    var season: () -> PgcSeason = { error("no season") }
    override suspend fun getDetail(bvid: String) = byBvid[bvid] ?: error("no $bvid")
    override suspend fun getDetailByAid(aid: Long) = byBvid.values.firstOrNull { it.aid == aid } ?: error("no av$aid")
    override suspend fun getRelatedVideos(bvid: String) = related()
    override suspend fun getPgcSeason(seasonId: Long) = season()
    override suspend fun getPgcPlayback(epId: Long, quality: Int?, bvid: String, aid: Long, cid: Long): PlaybackDescriptor = TODO()
    override suspend fun getPlayback(request: PlaybackRequest): PlaybackDescriptor = TODO()
}

class FakeAccountRepository : AccountRepository {
    val calls = mutableListOf<String>()
    val liked = mutableSetOf<String>()
    val coins = mutableMapOf<String, Int>()
    val watchLater = mutableSetOf<Long>()
    val folders = linkedMapOf(1L to mutableSetOf<Long>(), 2L to mutableSetOf())
    var coinFailure: Exception? = null
    // When set, a folder write is dropped by the "server" so the read-back disagrees.
    var dropFolderWrites = false
    private fun bvidOf(aid: Long) = "BV$aid"

    override suspend fun getVideoInteractionState(aid: Long) =
        VideoInteractionState(bvidOf(aid) in liked, coins[bvidOf(aid)] ?: 0, folders.values.any { aid in it })
    override suspend fun isInWatchLater(aid: Long) = aid in watchLater
    override suspend fun setWatchLater(aid: Long, inWatchLater: Boolean) {
        calls += "watchLater $aid $inWatchLater"
        if (inWatchLater) watchLater += aid else watchLater -= aid
    }
    override suspend fun setLiked(bvid: String, liked: Boolean) {
        calls += "like $bvid $liked"
        if (liked) this.liked += bvid else this.liked -= bvid
    }
    override suspend fun addCoin(bvid: String, coinNumber: Int) {
        calls += "coin $bvid $coinNumber"
        coinFailure?.let { throw it }
        coins[bvid] = (coins[bvid] ?: 0) + coinNumber
    }
    override suspend fun getFavoriteFolders() = folders.map { (id, aids) -> FavoriteFolder(id, "f$id", aids.size) }
    override suspend fun getFavoriteFoldersForVideo(aid: Long) =
        folders.map { (id, aids) -> FavoriteFolder(id, "f$id", aids.size, aid in aids) }
    override suspend fun addToFavorite(aid: Long, folderId: Long) {
        calls += "fav+ $aid $folderId"
        if (!dropFolderWrites) folders.getValue(folderId) += aid
    }
    override suspend fun removeFromFavorite(aid: Long, folderId: Long) {
        calls += "fav- $aid $folderId"
        if (!dropFolderWrites) folders.getValue(folderId) -= aid
    }
    override suspend fun getWatchLater(): List<VideoCard> = TODO()
    override suspend fun isFavorite(aid: Long): Boolean = TODO()
    override suspend fun setFavorite(aid: Long, favorite: Boolean) = TODO()
    override suspend fun getHistoryPage(cursorKey: String?): PageResult<VideoCard> = TODO()
    override suspend fun getFavoritesPage(folderId: Long, pageKey: String?): PageResult<VideoCard> = TODO()
    override suspend fun getBangumiFollowPage(vmid: String, type: Int, pageKey: String?): PageResult<VideoCard> = TODO()
    override suspend fun getLikedVideosPage(mid: String, pageKey: String?): PageResult<VideoCard> = TODO()
}

class FakeSessionRepository(loggedIn: Boolean = true) : SessionRepository {
    override val session = MutableStateFlow(UserSession(loggedIn, if (loggedIn) "1" else null, null, null))
    var challenges = ArrayDeque<WebQrChallenge>()
    var polls: (String) -> Flow<QrLoginState> = { emptyFlow() }
    override fun hasPersistedSession() = session.value.isLoggedIn
    override suspend fun createWebQr() = challenges.removeFirst()
    override fun pollWebQr(key: String) = polls(key)
    override suspend fun refreshSession() = Unit
    override suspend fun logout() = Unit
}

class FakeCommentRepository(val pages: (Long, CommentSort, String?) -> CommentPage) : CommentRepository {
    val calls = mutableListOf<String>()
    var replies: (Int) -> CommentRepliesPage = { CommentRepliesPage() }
    override suspend fun getComments(aid: Long, sort: CommentSort, cursor: String?): CommentPage {
        calls += "$aid $sort $cursor"
        return pages(aid, sort, cursor)
    }
    override suspend fun getReplies(aid: Long, rootId: Long, page: Int): CommentRepliesPage {
        calls += "replies $aid $rootId $page"
        return replies(page)
    }
}
