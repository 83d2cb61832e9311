/*
 * Loads one page of videos from a favorites folder. The repository turns the page key into a page
 * number, and a request for 30 items is built from the favorite-resources endpoint policy. The
 * response envelope is decoded and its media are mapped to video cards. Coroutine cancellation is
 * passed on, and every other failure becomes AccountDataException.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.AccountDataException
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.dto.FavoriteResourcesData
import java.util.concurrent.CancellationException

internal suspend fun loadFavoritesPage(
    folderId: Long,
    repository: AccountRepositoryImpl,
    pageKey: String?,
): PageResult<VideoCard> {
    // This check runs before the try, so a zero or negative ID escapes as IllegalArgumentException
    // rather than AccountDataException.
    require(folderId > 0) { "有效收藏夹缺少 ID" }
    return try {
        val policy = EndpointCatalog.all.first { it.id == EndpointId.FAVORITE_RESOURCES }
        val page = repository.decodePageKey(pageKey)
        val request = repository.requestFactory.buildRequest(
            policy,
            mapOf("media_id" to folderId.toString(), "pn" to page.toString(), "ps" to "30", "type" to "0"),
        )
        val data = repository.apiExecutor.executeEnvelope(policy, request) {
            repository.json.decodeFromString(BiliEnvelope.serializer(FavoriteResourcesData.serializer()), it)
        }.data ?: throw AccountDataException("收藏内容响应缺少数据")
        // Media that toVideoCard maps to null are dropped, so a page can hold fewer than 30 cards.
        val items = data.medias.mapNotNull { it.toVideoCard() }
        // Paging stops after page 100 even if the server reports more.
        val next = data.hasMore && data.medias.isNotEmpty() && page < 100
        // For example, page 3 with more available gives nextKey "4".
        PageResult(items = items, nextKey = if (next) (page + 1).toString() else null, hasMore = next)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown as is, so the wrapping catch below cannot turn it into a data
        // error.
        throw cancelled
    } catch (error: Exception) {
        throw AccountDataException("收藏内容加载失败", error)
    }
}
