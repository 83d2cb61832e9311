/*
 * Implements the account repository on top of the endpoint catalog. Each read looks up an endpoint
 * policy by id, builds a request through requestFactory and runs it through apiExecutor with a
 * decoder for the matching JSON envelope, then maps the DTOs into domain types. Every write goes
 * through postAck, which attaches the bili_jct cookie as the csrf form field. Favorite operations
 * that need the account first resolve its mid from the nav endpoint and then fetch the folder
 * list, so they make two or three sequential requests. List loaders wrap non-cancellation failures
 * in AccountDataException, while single-item reads and writes let exceptions escape unwrapped.
 */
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
import com.example.bilitv.core.network.dto.ArchiveRelationData
import com.example.bilitv.core.network.dto.BangumiFollowData
import com.example.bilitv.core.network.dto.CreatorFollowingData
import com.example.bilitv.core.network.dto.FavoriteFolderDto
import com.example.bilitv.core.network.dto.FavoriteFoldersData
import com.example.bilitv.core.network.dto.NavData
import com.example.bilitv.core.network.dto.UgcVoteData
import com.example.bilitv.core.network.dto.WatchLaterData

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Registered as a singleton; apart from the injected collaborators and the Json instance, it keeps
 * no state between calls.
 */
@Singleton
class AccountRepositoryImpl @Inject constructor(
  private val httpClient: BiliHttpClient,
  internal val requestFactory: EndpointRequestFactory,
  internal val apiExecutor: ApiExecutor
) : AccountRepository {
  /**
   * Unknown keys are ignored, so extra fields in responses do not make decoding fail.
   */
  internal val json = Json { ignoreUnknownKeys = true }

  override suspend fun isFollowing(mid: Long): Boolean {
    require(mid > 0)
    val endpoint = EndpointCatalog.all.first { it.id == EndpointId.CREATOR_RELATION }
    val request = requestFactory.buildRequest(
      policy = endpoint,
      queryParams = mapOf("fid" to mid.toString()),
    )
    val response = apiExecutor.executeEnvelope(endpoint, request) {
      json.decodeFromString(BiliEnvelope.serializer(CreatorFollowingData.serializer()), it)
    }
    // An envelope without data is raised as an error rather than read as "not following".
    val data = response.data ?: throw AccountDataException("关注状态响应缺少数据")
    // attribute 为 2 或 6 时视为已关注
    return data.attribute == 2 || data.attribute == 6
  }

  /**
   * act is "1" when following is true and "2" otherwise; re_src is always sent with the same fixed
   * value.
   */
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

  /**
   * Unlike the list loaders, this does not switch to Dispatchers.IO or wrap failures, so decode
   * errors and the coin check's IllegalArgumentException reach the caller as they are.
   */
  override suspend fun getVideoInteractionState(aid: Long): VideoInteractionState {
    require(aid > 0) { "有效稿件缺少 aid" }
    val endpoint = EndpointCatalog.all.first { it.id == EndpointId.ARCHIVE_RELATION }
    val request = requestFactory.buildRequest(
      policy = endpoint,
      queryParams = mapOf("aid" to aid.toString()),
    )
    val response = apiExecutor.executeEnvelope(endpoint, request) {
      json.decodeFromString(BiliEnvelope.serializer(ArchiveRelationData.serializer()), it)
    }
    val data = response.data ?: throw AccountDataException("互动状态响应缺少数据")
    require(data.coin >= 0) { "互动状态中的投币数量无效" }
    return VideoInteractionState(
      data.like,
      data.coin,
      data.favorite,
    )
  }

  /**
   * A missing data field throws AccountDataException inside the try, and the generic catch then
   * wraps it in a second AccountDataException.
   */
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

  /**
   * Paging is delegated to loadHistoryPage, which receives this repository instance; only the
   * switch to the IO dispatcher happens here.
   */
  override suspend fun getHistoryPage(cursorKey: String?): PageResult<VideoCard> =
    withContext(Dispatchers.IO) { loadHistoryPage(cursorKey, this@AccountRepositoryImpl) }

  override suspend fun getFavoriteFolders(): List<FavoriteFolder> = withContext(Dispatchers.IO) {
    try {
      val mid = getCurrentMidOrThrow()
      // Folders with a non-positive id are dropped before mapping.
      getFavoriteFoldersOrThrow(mid).filter { it.id > 0L }.map {
        FavoriteFolder(id = it.id, title = it.title, mediaCount = it.mediaCount)
      }
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      throw AccountDataException("收藏夹列表加载失败", error)
    }
  }

  override suspend fun getFavoriteFoldersForVideo(aid: Long): List<FavoriteFolder> {
    require(aid > 0L)
    val userId = getCurrentMidOrThrow()

    // Passing aid adds rid and type=2 to the folder request, so the response is scoped to this
    // video; failures are not wrapped here.
    return getFavoriteFoldersOrThrow(userId, aid)
      .filter { folder -> folder.id > 0L }
      .map { folder -> folder.toVideoFavoriteFolder() }
  }

  override suspend fun getFavoritesPage(folderId: Long, pageKey: String?): PageResult<VideoCard> =
    withContext(Dispatchers.IO) { loadFavoritesPage(folderId, this@AccountRepositoryImpl, pageKey) }

  override suspend fun isFavorite(aid: Long): Boolean {
    require(aid > 0) { "有效稿件缺少 aid" }
    // This costs a full interaction-state request, and only its favorite flag is used.
    return getVideoInteractionState(aid).favorite
  }

  override suspend fun setFavorite(aid: Long, favorite: Boolean) {
    require(aid > 0L) { "有效稿件缺少 aid" }
    val mid = getCurrentMidOrThrow()
    val folders = getFavoriteFoldersOrThrow(mid)

    val addIds: String
    val removeIds: String
    // Adding targets only the first folder returned, treated as the default; an empty list or a
    // first id ≤ 0 throws IllegalStateException before any write is sent.
    if (favorite) {
      val target = folders.firstOrNull()?.id?.takeIf { it > 0L }
        ?: error("账号没有可用的默认收藏夹")
      addIds = target.toString()
      removeIds = ""
    } else {
      addIds = ""
      // Removing clears the video from every positive-id folder, for example ids [10, 0, 10, 25]
      // give "10,25"; if none remain, error() throws and no request is sent.
      removeIds = folders.map { it.id }
        .filter { it > 0L }
        .distinct()
        .joinToString(",")
        .ifEmpty { error("未能读取账号收藏夹，取消收藏未执行") }
    }

    // Both id fields are always sent, with the unused one empty.
    postAck(
      EndpointId.FAVORITE_RESOURCE_DEAL,
      mapOf(
        "rid" to aid.toString(),
        "type" to "2",
        "add_media_ids" to addIds,
        "del_media_ids" to removeIds,
      ),
    )
  }

  /**
   * No folder lookup is made: the given folderId goes straight into add_media_ids.
   */
  override suspend fun addToFavorite(aid: Long, folderId: Long) {
    require(aid > 0L) { "有效稿件缺少 aid" }
    require(folderId > 0L) { "有效收藏夹缺少 ID" }

    postAck(
      EndpointId.FAVORITE_RESOURCE_DEAL,
      mapOf(
        "rid" to aid.toString(),
        "type" to "2",
        "add_media_ids" to folderId.toString(),
        "del_media_ids" to "",
      ),
    )
  }

  override suspend fun removeFromFavorite(aid: Long, folderId: Long) {
    require(aid > 0L) { "有效稿件缺少 aid" }
    require(folderId > 0L) { "有效收藏夹缺少 ID" }
    postAck(
      EndpointId.FAVORITE_RESOURCE_DEAL,
      mapOf(
        "rid" to aid.toString(),
        "type" to "2",
        "add_media_ids" to "",
        "del_media_ids" to folderId.toString(),
      ),
    )
  }

  override suspend fun isInWatchLater(aid: Long): Boolean {
    require(aid > 0L) { "有效稿件缺少 aid" }
    val policy = EndpointCatalog.all.first { it.id == EndpointId.WATCH_LATER_LIST }
    val request = requestFactory.buildRequest(policy)
    // The whole watch-later list is fetched, and requireWatchLaterContains derives the answer from
    // that envelope.
    return apiExecutor.executeEnvelope(
      policy = policy,
      request = request,
      decode = { json.decodeFromString(BiliEnvelope.serializer(WatchLaterData.serializer()), it) },
    ).requireWatchLaterContains(aid)
  }

  override suspend fun setWatchLater(aid: Long, inWatchLater: Boolean) {
    require(aid > 0L) { "有效稿件缺少 aid" }
    if (inWatchLater) {
      postAck(EndpointId.WATCH_LATER_ADD, mapOf("aid" to aid.toString()))
    } else {
      // Removal also sends viewed=0 alongside the aid.
      postAck(
        EndpointId.WATCH_LATER_REMOVE,
        mapOf("aid" to aid.toString(), "viewed" to "0")
      )
    }
  }

  /**
   * like is "1" to like and "2" to cancel; postAck switches to the IO dispatcher again, which has
   * no effect here.
   */
  override suspend fun setLiked(bvid: String, liked: Boolean) = withContext(Dispatchers.IO) {
    require(bvid.isNotBlank()) { "视频 BV 号无效" }
    postAck(
      EndpointId.ARCHIVE_LIKE,
      mapOf("bvid" to bvid, "like" to if (liked) "1" else "2")
    )
  }

  override suspend fun addCoin(bvid: String, coinNumber: Int) = withContext(Dispatchers.IO) {
    require(bvid.isNotBlank()) { "视频 BV 号无效" }
    // Only 1 or 2 coins are accepted.
    require(coinNumber in 1..2) { "投币数量无效" }
    postAck(
      EndpointId.COIN_ADD,
      mapOf("bvid" to bvid, "multiply" to coinNumber.toString())
    )
  }

  /**
   * up_mid is always sent, and rid/type are added only when aid is given: mid 5 with aid 9 gives
   * {up_mid=5, rid=9, type=2}.
   */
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
    // requireFavoriteFolders turns the decoded envelope into the folder list that callers filter
    // by id.
    apiExecutor.executeEnvelope(endpoint, request) { body ->
      json.decodeFromString(BiliEnvelope.serializer(FavoriteFoldersData.serializer()), body)
    }.requireFavoriteFolders()
  }

  /**
   * The cookie is read before any request is built, so a missing bili_jct fails with
   * IllegalStateException without contacting the server.
   */
  private suspend fun postAck(endpointId: EndpointId, formParams: Map<String, String>): Unit =
    withContext(Dispatchers.IO) {
      // Write requests carry the bili_jct cookie as the CSRF token.
      val csrf = httpClient.cookieStore.getCookie("api.bilibili.com", "bili_jct")
        ?: throw IllegalStateException("登录凭据已失效，请重新登录")
      val endpoint = EndpointCatalog.all.first { it.id == endpointId }
      // csrf is added last with Map plus, so it replaces any csrf key the caller passed.
      val request = requestFactory.buildRequest(
        endpoint,
        formParams = formParams + ("csrf" to csrf)
      )
      apiExecutor.executeBusinessResponse(endpoint, request) { body ->
        json.decodeFromString(ApiAckResponse.serializer(), body)
      }
    }

  /**
   * Resolves the logged-in account's mid from the nav endpoint; requireAccountMid turns the
   * envelope into the id.
   */
  private suspend fun getCurrentMidOrThrow(): Long {
    val endpoint = EndpointCatalog.all.first { it.id == EndpointId.ACCOUNT_NAV }
    val request = requestFactory.buildRequest(endpoint)
    val data = apiExecutor.executeEnvelope(endpoint, request) { body ->
      json.decodeFromString(BiliEnvelope.serializer(NavData.serializer()), body)
    }
    return data.requireAccountMid()
  }

  /**
   * Null or blank keys mean page 1; "3" gives 3; a non-numeric key throws IllegalStateException;
   * "0" or "101" fail require with IllegalArgumentException.
   */
  internal fun decodePageKey(key: String?): Int {
    if (key.isNullOrBlank()) return 1
    val page = key.toIntOrNull() ?: throw IllegalStateException("分页游标无效")
    require(page in 1..MAX_ACCOUNT_PAGES) { "分页页码超出限制" }
    return page
  }

  private companion object {
    const val ACCOUNT_PAGE_SIZE = 20
    /**
     * Upper bound shared by decodePageKey and the bangumi next-key check.
     */
    const val MAX_ACCOUNT_PAGES = 100
    const val HISTORY_PAGE_SIZE = 30
    const val FAVORITES_PAGE_SIZE = 30
  }
  override suspend fun getBangumiFollowPage(vmid: String, type: Int, pageKey: String?): PageResult<VideoCard> {
    require(vmid.isNotBlank()) { "账号编号不可用" }

    // runCatching also catches CancellationException, so the getOrElse below has to rethrow it by
    // hand.
    return runCatching {
      val policy = EndpointCatalog.all.first { it.id == EndpointId.BANGUMI_FOLLOW }
      val pageNumber = decodePageKey(pageKey)
      val response = apiExecutor.executeEnvelope(
        policy = policy,
        request = requestFactory.buildRequest(
          policy = policy,
          queryParams = mapOf(
            "vmid" to vmid,
            "type" to type.toString(),
            "pn" to pageNumber.toString(),
            "ps" to ACCOUNT_PAGE_SIZE.toString(),
          ),
        ),
      ) { body ->
        json.decodeFromString(BiliEnvelope.serializer(BangumiFollowData.serializer()), body)
      }
      val follows = response.data
        ?: throw AccountDataException("追番列表响应缺少数据")
      // These cards have an empty bvid and zero duration and view count; seasonId is kept only
      // when positive.
      val movies = follows.list.map { item ->
        VideoCard(
          bvid = "",
          title = item.title,
          coverUrl = item.cover,
          duration = 0,
          viewCount = 0,
          ownerName = item.newEp?.indexShow
            ?.takeIf { value -> value.isNotBlank() }
            ?: if (item.isFinish == 1) "已完结" else item.badge.ifBlank { "追番中" },
          seasonId = item.seasonId.takeIf { value -> value > 0L },
        )
      }
      // A next key is issued only for a full page below the cap: page 3 with 20 items gives "4"
      // and hasMore true; 15 items, or page 100, give null and false.
      PageResult(
        items = movies,
        nextKey = (pageNumber + 1).toString()
          .takeIf { movies.size == ACCOUNT_PAGE_SIZE && pageNumber < MAX_ACCOUNT_PAGES },
        hasMore = movies.size == ACCOUNT_PAGE_SIZE && pageNumber < MAX_ACCOUNT_PAGES,
      )
    }.getOrElse { error ->
      // Cancellation and non-Exception throwables pass through unwrapped.
      if (error is CancellationException || error !is Exception) throw error
      throw AccountDataException("追番列表加载失败", error)
    }
  }

  override suspend fun getLikedVideosPage(mid: String, pageKey: String?): PageResult<VideoCard> {
    require(mid.isNotBlank()) { "账号编号不可用" }
    // 最近点赞只有一页
    if (pageKey != null) {
      // Any non-null key, even an empty string, returns an empty final page without a request.
      return PageResult(emptyList(), null, false)
    }

    return try {
      val endpoint = EndpointCatalog.all.first { it.id == EndpointId.UGC_VOTE }
      val request = requestFactory.buildRequest(
        policy = endpoint,
        queryParams = mapOf("vmid" to mid),
      )
      val response = apiExecutor.executeEnvelope(endpoint, request) {
        json.decodeFromString(BiliEnvelope.serializer(UgcVoteData.serializer()), it)
      }
      // A null data field or a null list raises the same error.
      val items = response.data?.list ?: throw AccountDataException("最近点赞响应缺少数据")
      // Missing stat, owner and pubdate fall back to 0, an empty name and 0; the result is always
      // a single page with no next key.
      PageResult(
        items = items.map { item ->
          VideoCard(
            bvid = item.bvid,
            title = item.title,
            coverUrl = item.pic,
            duration = item.duration,
            viewCount = item.stat?.view ?: 0L,
            ownerName = item.owner?.name.orEmpty(),
            aid = item.aid,
            publishedAtEpochSeconds = item.pubdate ?: 0L,
          )
        },
        null,
        false,
      )
    } catch (cause: CancellationException) {
      throw cause
    } catch (cause: Exception) {
      throw AccountDataException("最近点赞列表加载失败", cause)
    }
  }
}
