/*
 * Checks two player rules using hand-built Media3 exceptions and DASH tracks.
 * classifyPlaybackError maps a PlaybackException to a category name, and
 * VideoTrackSelectorPolicy.alternativeCodecPreference picks another codec after a decoder failure.
 * The helpers at the bottom build errors from a code, cause and message, and build tracks that
 * differ only in their codec string.
 */
package com.example.bilitv.core.player

import android.app.Application
import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import com.example.bilitv.core.model.DashTrack
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackErrorRulesTest {
    @Test
    fun httpStatusInTheCauseChainWinsOverCodesAndMessages() {
        val forbidden = HttpDataSource.InvalidResponseCodeException(
            403, null, null, emptyMap(), DataSpec(Uri.parse("https://upos.example/v.m4s")), ByteArray(0),
        )
        // A 403 found in the cause beats the decoder error code.
        assertEquals("PermissionDenied", classifyPlaybackError(error(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, cause = forbidden)))
        // A 404 carried by MediaCandidatesExhaustedException gives SourceExpired.
        assertEquals("SourceExpired", classifyPlaybackError(error(PlaybackException.ERROR_CODE_UNSPECIFIED, MediaCandidatesExhaustedException(404, java.io.IOException()))))
        assertEquals("DecoderUnsupported", classifyPlaybackError(error(PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES)))
        // With an unspecified code, a socket timeout cause counts as network trouble.
        assertEquals("NetworkUnavailable", classifyPlaybackError(error(PlaybackException.ERROR_CODE_UNSPECIFIED, SocketTimeoutException())))
        // The message text is not matched, so a DRM code with no telling cause gives Unknown.
        assertEquals("Unknown", classifyPlaybackError(error(PlaybackException.ERROR_CODE_DRM_UNSPECIFIED, message = "timeout")))
    }

    @Test
    fun decoderFailureFallsBackToAnotherCodecOnlyWhenADecoderExists() {
        // All three tracks share id 80 and differ only in codec.
        val avc = track(80, "avc1.640032")
        val hevc = track(80, "hev1.1.6.L150.90")
        val av1 = track(80, "av01.0.08M.08")
        val tracks = listOf(avc, hevc, av1)

        // hevc failed, and AVC has both a track and a decoder.
        assertEquals("AVC", VideoTrackSelectorPolicy.alternativeCodecPreference(tracks, hevc, setOf("video/avc", "video/hevc")))
        // avc failed; HEVC has a track but no decoder, so AV1 is picked.
        assertEquals("AV1", VideoTrackSelectorPolicy.alternativeCodecPreference(tracks, avc, setOf("video/avc", "video/av01")))
        // Tracks exist for HEVC and AV1, but neither has a decoder.
        assertNull(VideoTrackSelectorPolicy.alternativeCodecPreference(tracks, avc, setOf("video/avc")))
        // No other track exists at all.
        assertNull(VideoTrackSelectorPolicy.alternativeCodecPreference(listOf(avc), avc, emptySet()))
    }

    private fun error(code: Int, cause: Throwable? = null, message: String? = null) = PlaybackException(message, cause, code)

    private fun track(id: Int, codecs: String) = DashTrack(id, "video/mp4", codecs, baseUrl = "https://upos.example/$codecs.m4s")
}
