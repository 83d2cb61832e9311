/*
 * Loads one page of watch history through a cursor. The cursor key is decoded into business, max
 * and viewAt values, which are sent with a page size of 30. The decoded envelope data and that
 * same key go to mapHistoryPage to build the result. Cancellation propagates, and other exceptions
 * are wrapped in AccountDataException.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.AccountDataException
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.dto.HistoryCursorData
import java.util.concurrent.CancellationException

internal suspend fun loadHistoryPage(
    cursorKey: String?,
    repository: AccountRepositoryImpl,
): PageResult<VideoCard> {
    return try {
        // If no policy matches, first throws NoSuchElementException, which the catch below wraps.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.HISTORY_CURSOR }
        val key = decodeHistoryCursor(cursorKey)
        val request = repository.requestFactory.buildRequest(
            policy,
            mapOf(
                "business" to key.business,
                "max" to key.max.toString(),
                "view_at" to key.viewAt.toString(),
                "ps" to "30",
            ),
        )
        val data = repository.apiExecutor.executeEnvelope(policy, request) {
            repository.json.decodeFromString(BiliEnvelope.serializer(HistoryCursorData.serializer()), it)
        }.data ?: throw AccountDataException("历史记录响应缺少数据")
        mapHistoryPage(data, key)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        throw AccountDataException("历史记录加载失败", error)
    }
}
