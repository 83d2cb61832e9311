/*
 * Downloads one danmaku segment for a video cid on the IO dispatcher, parses the protobuf reply
 * and maps each element to a DanmakuItem. Any failure yields an empty list, except coroutine
 * cancellation.
 */
package com.example.bilitv.core.danmaku

import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.danmaku.proto.DanmakuElem
import com.example.bilitv.core.danmaku.proto.DmSegMobileReply
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.EndpointRequestFactory
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class DanmakuRepository @Inject constructor(
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
) : DanmakuSource {
    override suspend fun getSegment(cid: Long, segmentIndex: Int): List<DanmakuItem> = withContext(Dispatchers.IO) {
        try {
            // Throws NoSuchElementException if the catalog has no segment endpoint, and the catch
            // below turns that into an empty list.
            val policy = EndpointCatalog.all.first { it.id == EndpointId.DANMAKU_SEGMENT }
            val request = requestFactory.buildRequest(
                policy = policy,
                queryParams = mapOf(
                    "type" to "1",
                    "oid" to cid.toString(),
                    "segment_index" to segmentIndex.toString(),
                ),
            )
            // A null body raises IllegalStateException inside the block, which the generic catch
            // also turns into an empty result.
            val bytes = apiExecutor.execute(request) { response ->
                response.body?.bytes() ?: error("弹幕分段响应为空")
            }
            DmSegMobileReply.parseFrom(bytes).elemsList.map(DanmakuElem::toDanmakuItem)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            emptyList()
        }
    }
}
