/*
 * Loads a video's subtitle track list and the cues of one track, all on the IO dispatcher.
 * getTracks finds the PLAYER_SUBTITLE policy in EndpointCatalog, builds the request, decodes the
 * enveloped JSON and maps it with toSubtitleTrackLookup. getCues takes a SubtitleTrack, such as
 * one from that lookup, checks its URL with SubtitleUrlPolicy, fetches it anonymously and parses
 * the body with BccParser.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.SubtitleRepository
import com.example.bilitv.core.content.SubtitleTrackLookup
import com.example.bilitv.core.model.SubtitleTrack
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.PlayerSubtitleData
import com.example.bilitv.core.subtitle.BccParser
import com.example.bilitv.core.subtitle.SubtitleCue
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Request

@Singleton
class SubtitleRepositoryImpl @Inject constructor(
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
) : SubtitleRepository {
    /**
     * Unknown response fields are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val parser = BccParser()

    override suspend fun getTracks(bvid: String, cid: Long): SubtitleTrackLookup = withContext(Dispatchers.IO) {
        // A blank bvid or a cid of zero or below throws IllegalArgumentException before any
        // request is built.
        require(bvid.isNotBlank() && cid > 0) { "当前内容没有可用字幕身份" }
        // Throws NoSuchElementException if the catalog has no PLAYER_SUBTITLE entry.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.PLAYER_SUBTITLE }
        val request = requestFactory.buildRequest(policy, mapOf("bvid" to bvid, "cid" to cid.toString()))
        apiExecutor.executeEnvelope(policy, request) { raw ->
            json.decodeFromString<BiliEnvelope<PlayerSubtitleData>>(raw)
        }.toSubtitleTrackLookup()
    }

    override suspend fun getCues(track: SubtitleTrack): List<SubtitleCue> = withContext(Dispatchers.IO) {
        // Throws before a request exists when the host, port or path is outside the allowed set.
        val trustedUrl = SubtitleUrlPolicy.requireAllowed(track.url)
        val request = Request.Builder().url(trustedUrl).build()
        apiExecutor.executeAnonymousResource(request) { response ->
            val body = checkNotNull(response.body?.string()) { "字幕响应为空" }
            parser.parse(body)
        }
    }
}
