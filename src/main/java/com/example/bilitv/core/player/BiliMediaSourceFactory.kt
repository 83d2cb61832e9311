/*
 * Builds Media3 media sources for Bilibili playback from either DASH tracks or DURL segments.
 * buildSource prefers DASH: it uses the caller's video track, or picks one through
 * selectVideoTrack with an AVC preference, and buildAvSource pairs it with an optional audio
 * track. Otherwise it falls back to DURL, as one progressive source or several played in sequence.
 * Each source reads through a FailoverDataSourceFactory built from the filtered and reordered
 * primary and backup URLs, over OkHttp with fixed timeouts and headers. Track selection is
 * delegated to policy objects, which receive the decoder MIME types probed lazily from the device.
 */
package com.example.bilitv.core.player

import android.content.Context
import android.media.MediaCodecList
import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DashTrack
import com.example.bilitv.core.model.DurlSegment
import com.example.bilitv.core.model.PlaybackDescriptor

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class BiliMediaSourceFactory(
    private val context: Context,
) {
    /**
     * Lowercased decoder MIME types, probed once on first use. If listing the codecs throws, this
     * becomes an empty set, which is passed to the selection policies unchanged.
     */
    private val supportedVideoMimeTypes: Set<String> by lazy {
        try {
            MediaCodecList(MediaCodecList.ALL_CODECS)
                .codecInfos
                .asSequence()
                .filterNot { it.isEncoder }
                .flatMap { codec -> codec.supportedTypes.asSequence() }
                .map { it.lowercase() }
                .toSet()
        } catch (_: Throwable) {
            emptySet()
        }
    }

    /**
     * The same probe as above, kept to types starting with "audio/".
     */
    private val supportedAudioMimeTypes: Set<String> by lazy {
        try {
            MediaCodecList(MediaCodecList.ALL_CODECS)
                .codecInfos
                .asSequence()
                .filterNot { it.isEncoder }
                .flatMap { codec -> codec.supportedTypes.asSequence() }
                .map { it.lowercase() }
                .filter { it.startsWith("audio/") }
                .toSet()
        } catch (_: Throwable) {
            emptySet()
        }
    }

    /**
     * Each call builds a new OkHttpClient, so clients are not shared between sources. Every
     * network hop passes through MediaRequestSecurity, including redirects, while redirects that
     * switch between HTTP and HTTPS are not followed.
     */
    private fun httpDataSourceFactory(): OkHttpDataSource.Factory {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .followSslRedirects(false)
            .addNetworkInterceptor { chain ->
                chain.proceed(MediaRequestSecurity.secureNetworkRequest(chain.request()))
            }
            .build()
        return OkHttpDataSource.Factory(client)
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Safari/537.36")
            .setDefaultRequestProperties(mapOf("Referer" to "https://www.bilibili.com"))
    }

    /**
     * http(s) URIs go through the OkHttp factory, and other schemes are handled by
     * DefaultDataSource itself.
     */
    private fun dataSourceFactory(): DataSource.Factory {
        return DefaultDataSource.Factory(context, httpDataSourceFactory())
    }

    fun buildAvSource(
        videoTrack: DashTrack,
        audioTrack: DashTrack?,
    ): MediaSource {
        val videoSource = failoverFactory(videoTrack)
            .createMediaSource(MediaItem.fromUri(uriOf(videoTrack.baseUrl)))
        val audioSource = audioTrack?.let {
            failoverFactory(it)
                .createMediaSource(MediaItem.fromUri(uriOf(it.baseUrl)))
        }
        // MergingMediaSource plays video and audio in parallel as one timeline, and a null audio
        // track gives video-only playback.
        return if (audioSource != null) {
            MergingMediaSource(videoSource, audioSource)
        } else {
            videoSource
        }
    }

    fun buildSource(
        descriptor: PlaybackDescriptor,
        selectedVideoTrack: DashTrack?,
        selectedAudioTrack: DashTrack?,
    ): MediaSource {
        val dash = descriptor.dash
        // If no video track is passed in and selection finds none, control falls through to DURL
        // and the selected audio track is not used.
        if (dash != null && (dash.video.isNotEmpty() || dash.audio.isNotEmpty())) {
            val videoTrack = selectedVideoTrack
                ?: selectVideoTrack(dash.video, requestedQn = null, codecPreference = "AVC").track
            if (videoTrack != null) {
                return buildAvSource(videoTrack, selectedAudioTrack)
            }
        }

        // Throws IllegalArgumentException when neither DASH nor DURL can be used.
        require(descriptor.durl.isNotEmpty()) { "PlaybackDescriptor has neither DASH nor DURL" }
        if (descriptor.durl.size == 1) {
            return failoverFactory(descriptor.durl[0])
                .createMediaSource(MediaItem.fromUri(uriOf(descriptor.durl[0].url)))
        }
        // Segments play back to back in list order.
        return ConcatenatingMediaSource(
            *descriptor.durl.map { segment ->
                failoverFactory(segment)
                    .createMediaSource(MediaItem.fromUri(uriOf(segment.url)))
            }.toTypedArray(),
        )
    }

    private fun failoverFactory(track: DashTrack): ProgressiveMediaSource.Factory {
        val sorted = (listOf(track.baseUrl) + track.backupUrls)
            .filter { it.startsWith("https://") || it.startsWith("//") }
            .map { uriOf(it).toString() }
            .sortedWith(compareBy(
                { !hasStandardPort(it) },
            ))
        return ProgressiveMediaSource.Factory(
            FailoverDataSourceFactory(sorted, dataSourceFactory()),
        )
    }

    /**
     * Same filtering and ordering as the DashTrack overload, applied to a DURL segment's URLs.
     */
    private fun failoverFactory(segment: DurlSegment): ProgressiveMediaSource.Factory {
        val sorted = (listOf(segment.url) + segment.backupUrls)
            .filter { it.startsWith("https://") || it.startsWith("//") }
            .map { uriOf(it).toString() }
            .sortedWith(compareBy(
                { !hasStandardPort(it) },
            ))
        return ProgressiveMediaSource.Factory(
            FailoverDataSourceFactory(sorted, dataSourceFactory()),
        )
    }

    private fun hasStandardPort(url: String): Boolean {
        val host = url.indexOf('/', 8).let { end ->
            if (end > 0) url.substring(8, end) else url.substring(8)
        }
        return !host.contains(":")
    }

    private fun uriOf(url: String): Uri {
        // A protocol-relative URL gets the https scheme, and any other non-HTTPS URL throws
        // IllegalArgumentException.
        val secureUrl = if (url.startsWith("//")) "https:$url" else url
        require(secureUrl.startsWith("https://")) { "Reject non-HTTPS media URL" }
        return Uri.parse(secureUrl)
    }

    fun selectVideoTrack(
        tracks: List<DashTrack>,
        requestedQn: Int?,
        codecPreference: String,
    ): VideoTrackSelection = VideoTrackSelectorPolicy.select(
        tracks = tracks,
        requestedQn = requestedQn,
        codecPreference = codecPreference,
        supportedMimeTypes = supportedVideoMimeTypes,
    )

    fun selectAudioTrack(
        tracks: List<DashTrack>,
        preference: AudioTrackPreference,
    ): PlaybackAudioTrackSelection = AudioTrackSelectorPolicy.select(
        tracks = tracks,
        preference = preference,
        supportedMimeTypes = supportedAudioMimeTypes,
    )

    /**
     * Returns another codec preference to retry with after failedTrack, or null, checked against
     * the same decoder set used for selection.
     */
    fun alternativeCodecPreference(
        tracks: List<DashTrack>,
        failedTrack: DashTrack?,
    ): String? = VideoTrackSelectorPolicy.alternativeCodecPreference(
        tracks = tracks,
        failedTrack = failedTrack,
        supportedMimeTypes = supportedVideoMimeTypes,
    )
}
