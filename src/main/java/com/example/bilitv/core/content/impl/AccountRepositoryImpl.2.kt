package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.AccountDataException
import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.FavoriteFolder
import com.example.bilitv.core.content.VideoInteractionState
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.ApiAckResponse
import com.example.bilitv.core.network.dto.FavoriteFolderDto
import com.example.bilitv.core.network.dto.FavoriteFoldersData
import com.example.bilitv.core.network.dto.NavData
import com.example.bilitv.core.network.dto.WatchLaterData

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

@Singleton
class AccountRepositoryImpl @Inject constructor(
  private val httpClient: BiliHttpClient,
  private val requestFactory: EndpointRequestFactory,
  private val apiExecutor: ApiExecutor
) : AccountRepository {
  /**
   * Responses carry fields the DTOs do not declare. Ignoring unknown keys keeps decoding from
   * failing on them.
   */
  private val json = Json { ignoreUnknownKeys = true }

  override suspend fun isFollowing(mid: Long): Boolean = withContext(Dispatchers.IO) {
    // A non-positive mid returns false without any request, so the missing-cookie error below is
    // never raised for it.
    if (mid <= 0L) return@withContext false
    val cookie = httpClient.cookieStore.getCookie("api.bilibili.com", "bili_jct")
      ?: throw IllegalStateException("登录凭据已失效，请重新登录")
    val endpoint = com.example.bilitv.core.api.EndpointCatalog.all
      .first { it.id == com.example.bilitv.core.api.EndpointId.CREATOR_RELATION_STAT }
    val request = requestFactory.buildRequest(
      endpoint,
      mapOf("vmid" to mid.toString(), "jsonp" to "json", "csrf" to cookie)
    )
    val envelope = apiExecutor.executeEnvelope(endpoint, request) { body ->
      json.decodeFromString(BiliEnvelope.serializer(RelationStatData.serializer()), body)
    }
    // Only follow values 2 and 6 count as following. A null data or follow field yields false.
    val followStatus = envelope.data?.follow
    followStatus == 2 || followStatus == 6
  }

  override suspend fun setFollowing(mid: Long, following: Boolean) {
    require(mid > 0L)
    postAck(
      endpointId = EndpointId.CREATOR_RELATION_MODIFY,
      formParams = mapOf(
        "fid" to mid.toString(),
        "act" to if (following) "1" else "2",
        "re_src" to "11"
      )
    )
  }

  override suspend fun getVideoInteractionState(aid: Long): VideoInteractionState =
    withContext(Dispatchers.IO) {
      if (aid <= 0L) return@withContext VideoInteractionState()
      val endpoint = EndpointCatalog.all.first { it.id == EndpointId.VIDEO_INTERACTION }
      val request = requestFactory.buildRequest(endpoint, mapOf("aid" to aid.toString()))
      val dto = apiExecutor.executeEnvelope(endpoint, request) { body ->
        json.decodeFromString(BiliEnvelope.serializer(VideoInteractionData.serializer()), body)
      }.data ?: throw IllegalStateException("视频互动状态响应缺少数据")
      VideoInteractionState(
        liked = dto.like == 1,
        favorited = dto.favorite == 1,
        coinNumber = dto.coinCount.coerceIn(0, 2)
      )
    }

  override suspend fun getWatchLater(): List<VideoCard> = withContext(Dispatchers.IO) {
    try {
      val endpoint = EndpointCatalog.all.first { it.id == EndpointId.WATCH_LATER_LIST }
      val request = requestFactory.buildRequest(endpoint)
      val envelope = apiExecutor.executeEnvelope(endpoint, request) { body ->
        json.decodeFromString(BiliEnvelope.serializer(WatchLaterData.serializer()), body)
      }
      val data = envelope.data ?: throw AccountDataException("稍后再看响应缺少数据")
      data.list.map { it.toVideoCard() }
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      throw AccountDataException("稍后再看加载失败", error)
    }
  }

  override suspend fun getHistoryPage(cursorKey: String?): PageResult<VideoCard> =
    withContext(Dispatchers.IO) {
      try {
        val page = decodePageKey(cursorKey)
        // Each page load first makes a nav request to get the account mid.
        val mid = getCurrentMidOrThrow()
        val endpoint = EndpointCatalog.all.first { it.id == EndpointId.HISTORY_PAGE }
        val request = requestFactory.buildRequest(
          endpoint,
          buildMap {
            put("vmid", mid.toString())
            put("pn", page.toString())
            if (page > 1) put("ps", HISTORY_PAGE_SIZE.toString())
          }
        )
        val data = apiExecutor.executeEnvelope(endpoint, request) { body ->
          json.decodeFromString(BiliEnvelope.serializer(HistoryPageData.serializer()), body)
        }.data ?: throw AccountDataException("历史记录响应缺少数据")
        // More pages are offered only when this page was full, the cap is not reached, and the
        // cursor agrees. On page 100 with 30 items nextKey is null, because decodePageKey would
        // reject 101.
        val hasMore = data.list.size >= HISTORY_PAGE_SIZE && page < MAX_ACCOUNT_PAGES &&
          data.cursor.isNextPage(page)
        PageResult(
          items = data.list.mapNotNull { it.toVideoCardOrNull() },
          nextKey = if (hasMore) (page + 1).toString() else null
        )
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        throw AccountDataException("历史记录加载失败", error)
      }
    }

  override suspend fun getFavoriteFolders(): List<FavoriteFolder> = withContext(Dispatchers.IO) {
    try {
      val mid = getCurrentMidOrThrow()
      // Folders with a non-positive id are dropped, so every returned id passes the folderId > 0
      // checks in the write methods.
      getFavoriteFoldersOrThrow(mid).filter { it.id > 0L }.map {
        FavoriteFolder(id = it.id, title = it.title, mediaCount = it.mediaCount)
      }
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      throw AccountDataException("收藏夹列表加载失败", error)
    }
  }

  override suspend fun getFavoriteFoldersForVideo(aid: Long): List<FavoriteFolder> =
    withContext(Dispatchers.IO) {
    val mid = getCurrentMidOrThrow()
    val endpoint = EndpointCatalog.all.first { it.id == EndpointId.FAVORITE_FOLDERS }
    val request = requestFactory.buildRequest(
      endpoint,
      mapOf(
        "up_mid" to mid.toString(),
        "rid" to aid.toString(),
        "type" to "2"
      )
    )
    val data = apiExecutor.executeEnvelope(endpoint, request) { body ->
      json.decodeFromString(BiliEnvelope.serializer(FavoriteFoldersData.serializer()), body)
    }.data ?: throw AccountDataException("收藏夹查询响应缺少数据")
    // selected reflects favorited == 1 for this aid. That flag is only reported because rid and
    // type are in the request.
    data.list.filter { it.id > 0L }.map {
      FavoriteFolder(
        id = it.id,
        title = it.title,
        mediaCount = it.mediaCount,
        selected = it.favorited == 1
      )
    }
  }

  override suspend fun getFavoritesPage(folderId: Long, pageKey: String?): PageResult<VideoCard> =
    withContext(Dispatchers.IO) {
      try {
        require(folderId > 0L) { "收藏夹 ID 无效" }
        val page = decodePageKey(pageKey)
        val endpoint = EndpointCatalog.all.first { it.id == EndpointId.FAVORITES_PAGE }
        val request = requestFactory.buildRequest(
          endpoint,
          mapOf(
            "media_id" to folderId.toString(),
            "pn" to page.toString(),
            "ps" to FAVORITES_PAGE_SIZE.toString()
          )
        )
        val data = apiExecutor.executeEnvelope(endpoint, request) { body ->
          json.decodeFromString(BiliEnvelope.serializer(FavoritesPageData.serializer()), body)
        }.data ?: throw AccountDataException("收藏夹响应缺少数据")
        // This follows the same rule as history: the server flag, a full page of 30, and page
        // below MAX_ACCOUNT_PAGES must all hold.
        val hasMore = data.hasMore && data.medias.size >= FAVORITES_PAGE_SIZE && page < MAX_ACCOUNT_PAGES
        PageResult(
          items = data.medias.mapNotNull { it.toVideoCardOrNull() },
          nextKey = if (hasMore) (page + 1).toString() else null
        )
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        throw AccountDataException("收藏夹内容加载失败", error)
      }
    }

  override suspend fun isFavorite(aid: Long): Boolean = withContext(Dispatchers.IO) {
    if (aid <= 0L) return@withContext false
    // The video counts as a favorite if any folder reports it as favorited for this aid.
    getFavoriteFoldersOrThrow(getCurrentMidOrThrow(), aid).any { it.favorited == 1 }
  }

  override suspend fun setFavorite(aid: Long, favorite: Boolean) = withContext(Dispatchers.IO) {
    require(aid > 0L) { "有效稿件缺少 aid" }
    // The folder ids are those the folder query marks favorited == 1 for this aid, joined with
    // commas, e.g. [11, 42] becomes "11,42".
    val currentFavoriteFolders = getFavoriteFoldersOrThrow(getCurrentMidOrThrow(), aid)
      .filter { it.favorited == 1 }.map { it.id }
    if (favorite) {
      // Adding with no such folder fails with IllegalStateException before any write request is
      // sent.
      check(currentFavoriteFolders.isNotEmpty()) { "请先选择收藏夹" }
      postAck(
        endpointId = EndpointId.FAVORITE_ADD,
        formParams = mapOf(
          "rid" to aid.toString(),
          "type" to "2",
          "add_media_ids" to currentFavoriteFolders.joinToString(",")
        )
      )
    } else {
      postAck(
        endpointId = EndpointId.FAVORITE_REMOVE,
        formParams = mapOf(
          "rid" to aid.toString(),
          "type" to "2",
          "del_media_ids" to currentFavoriteFolders.joinToString(",")
        )
      )
    }
  }

  override suspend fun addToFavorite(aid: Long, folderId: Long) = withContext(Dispatchers.IO) {
    require(aid > 0L) { "有效稿件缺少 aid" }
    require(folderId > 0L) { "收藏夹 ID 无效" }
    postAck(
      endpointId = EndpointId.FAVORITE_ADD,
      formParams = mapOf("rid" to aid.toString(), "type" to "2", "add_media_ids" to folderId.toString())
    )
  }

  override suspend fun removeFromFavorite(aid: Long, folderId: Long) = withContext(Dispatchers.IO) {
    require(aid > 0L) { "有效稿件缺少 aid" }
    require(folderId > 0L) { "收藏夹 ID 无效" }
    postAck(
      endpointId = EndpointId.FAVORITE_REMOVE,
      formParams = mapOf("rid" to aid.toString(), "type" to "2", "del_media_ids" to folderId.toString())
    )
  }

  override suspend fun isInWatchLater(aid: Long): Boolean = withContext(Dispatchers.IO) {
    if (aid <= 0L) return@withContext false
    val cookie = httpClient.cookieStore.getCookie("api.bilibili.com", "bili_jct")
      ?: throw IllegalStateException("登录凭据已失效，请重新登录")
    val endpoint = EndpointCatalog.all.first { it.id == EndpointId.WATCH_LATER_DETAIL }
    val request = requestFactory.buildRequest(
      endpoint,
      mapOf(
        "aid" to aid.toString(),
        "jsonp" to "jsonp",
        "csrf" to cookie
      )
    )
    apiExecutor.executeEnvelope(endpoint, request) { body ->
      json.decodeFromString(BiliEnvelope.serializer(WatchLaterDetail.serializer()), body)
    }
    true
  }

  override suspend fun setWatchLater(aid: Long, inWatchLater: Boolean) {
    require(aid > 0L) { "有效稿件缺少 aid" }
    if (inWatchLater) {
      postAck(EndpointId.WATCH_LATER_ADD, mapOf("aid" to aid.toString()))
    } else {
      postAck(
        EndpointId.WATCH_LATER_REMOVE,
        mapOf("aid" to aid.toString(), "viewed" to "0")
      )
    }
  }

  override suspend fun setLiked(bvid: String, liked: Boolean) = withContext(Dispatchers.IO) {
    require(bvid.isNotBlank()) { "视频 BV 号无效" }
    postAck(
      EndpointId.VIDEO_LIKE,
      mapOf("bvid" to bvid, "like" to if (liked) "1" else "2")
    )
  }

  override suspend fun addCoin(bvid: String, coinNumber: Int) = withContext(Dispatchers.IO) {
    require(bvid.isNotBlank()) { "视频 BV 号无效" }
    // Only 1 or 2 coins are accepted, which matches the clamp applied in getVideoInteractionState.
    require(coinNumber in 1..2) { "投币数量无效" }
    postAck(
      EndpointId.VIDEO_COIN_ADD,
      mapOf("bvid" to bvid, "multiply" to coinNumber.toString())
    )
  }

  private suspend fun getFavoriteFoldersOrThrow(
    mid: Long,
    aid: Long? = null
  ): List<FavoriteFolderDto> = withContext(Dispatchers.IO) {
    val endpoint = EndpointCatalog.all.first { it.id == EndpointId.FAVORITE_FOLDERS }
    val request = requestFactory.buildRequest(
      endpoint,
      mapOf("up_mid" to mid.toString()) + if (aid != null) {
        mapOf("rid" to aid.toString(), "type" to "2")
      } else {
        emptyMap()
      }
    )
    apiExecutor.executeEnvelope(endpoint, request) { body ->
      json.decodeFromString(BiliEnvelope.serializer(FavoriteFoldersData.serializer()), body)
    }.requireFavoriteFolders()
  }

  /**
   * This runs on Dispatchers.IO itself, so callers such as setFollowing and setWatchLater need no
   * context switch of their own.
   */
  private suspend fun postAck(endpointId: EndpointId, formParams: Map<String, String>): Unit =
    withContext(Dispatchers.IO) {
      // Write requests carry the bili_jct cookie as the CSRF token.
      val csrf = httpClient.cookieStore.getCookie("api.bilibili.com", "bili_jct")
        ?: throw IllegalStateException("登录凭据已失效，请重新登录")
      val endpoint = EndpointCatalog.all.first { it.id == endpointId }
      // The csrf entry is added last, so with Map plus it replaces any csrf key the caller put in
      // formParams.
      val request = requestFactory.buildRequest(
        endpoint,
        formParams = formParams + ("csrf" to csrf)
      )
      apiExecutor.executeBusinessResponse(endpoint, request) { body ->
        json.decodeFromString(ApiAckResponse.serializer(), body)
      }
    }

  private suspend fun getCurrentMidOrThrow(): Long {
    val endpoint = EndpointCatalog.all.first { it.id == EndpointId.ACCOUNT_NAV }
    val request = requestFactory.buildRequest(endpoint)
    val data = apiExecutor.executeEnvelope(endpoint, request) { body ->
      json.decodeFromString(BiliEnvelope.serializer(NavData.serializer()), body)
    }
    return data.requireAccountMid()
  }

  private fun decodePageKey(key: String?): Int {
    // A null or blank key means the first page.
    if (key.isNullOrBlank()) return 1
    // A non-numeric key throws IllegalStateException and an out-of-range page throws
    // IllegalArgumentException. The public callers wrap both into AccountDataException.
    val page = key.toIntOrNull() ?: throw IllegalStateException("分页游标无效")
    require(page in 1..MAX_ACCOUNT_PAGES) { "分页页码超出限制" }
    return page
  }

  private companion object {
    const val ACCOUNT_PAGE_SIZE = 20
    const val MAX_ACCOUNT_PAGES = 100
    const val HISTORY_PAGE_SIZE = 30
    const val FAVORITES_PAGE_SIZE = 30
  }
  override suspend fun getBangumiFollowPage(vmid: String, type: Int, pageKey: String?): PageResult<VideoCard> = withContext(Dispatchers.IO) {
    // A non-numeric key falls back to page 1, and values below 1 are raised to 1. No upper cap
    // applies here.
    val pageIndex = pageKey?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val policy = com.example.bilitv.core.api.EndpointCatalog.all.first { it.id == com.example.bilitv.core.api.EndpointId.BANGUMI_FOLLOW_LIST }
    val request = requestFactory.buildRequest(policy, mapOf(
        "vmid" to vmid,
        "type" to "1",
        "follow_status" to type.toString(),
        "pn" to pageIndex.toString(),
        "ps" to "15",
        "platform" to "web"
    ))
    val envelope = apiExecutor.executeEnvelope(policy, request) { body ->
        json.decodeFromString(BiliEnvelope.serializer(BangumiFollowData.serializer()), body)
    }
    // A missing data field gives an empty page with no next key instead of an error.
    val data = envelope.data ?: return@withContext PageResult(emptyList(), null)
    val items = data.list.map {
        com.example.bilitv.core.model.VideoCard(
            id = com.example.bilitv.core.model.VideoId(it.aid, it.bvid, it.cid),
            title = it.title,
            coverUrl = com.example.bilitv.core.model.ImageUrl(it.cover),
            durationSeconds = it.progress,
            author = it.progress,
            publishedAt = java.time.Instant.ofEpochSecond(it.pubTs),
            playbackCount = null,
            shareUrl = "https://b23.tv/${it.mediaId}"
        )
    }
    // Paging here relies only on the server's hasNext flag, not on the page size.
    PageResult(items, if (data.hasNext) (pageIndex + 1).toString() else null)
  }

  override suspend fun getLikedVideosPage(mid: String, pageKey: String?): PageResult<VideoCard> =
    withContext(Dispatchers.IO) {
      com.example.bilitv.core.model.PageResult(emptyList(), null)
    }
}
