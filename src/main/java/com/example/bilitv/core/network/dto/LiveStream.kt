/*
 * Data classes for the live playurl tree, nested protocol, then format, then codec, then url_info.
 * Every key has a default, so absent keys decode as blank strings, zero or empty lists. A caller
 * walks down these lists and builds each stream URL from one url_info entry and the codec's
 * base_url.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One protocol of playurl_info.playurl.stream, e.g. "http_stream" or "http_hls".
 */
@Serializable
data class LiveStream(
    @SerialName("protocol_name") val protocolName: String = "",
    val format: List<LiveStreamFormat> = emptyList(),
)

@Serializable
data class LiveStreamFormat(
    @SerialName("format_name") val formatName: String = "",
    val codec: List<LiveStreamCodec> = emptyList(),
)

/**
 * A stream URL is url_info.host + base_url + url_info.extra.
 */
@Serializable
data class LiveStreamCodec(
    @SerialName("codec_name") val codecName: String = "",
    @SerialName("base_url") val baseUrl: String = "",
    @SerialName("current_qn") val currentQn: Int = 0,
    @SerialName("accept_qn") val acceptQn: List<Int> = emptyList(),
    @SerialName("url_info") val urlInfo: List<LiveStreamUrlInfo> = emptyList(),
)

@Serializable
data class LiveStreamUrlInfo(
    val host: String = "",
    val extra: String = "",
)
