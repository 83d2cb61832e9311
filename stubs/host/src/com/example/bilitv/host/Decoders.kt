// Stand-in for the TV's media decoders, which Robolectric does not have: through Robolectric's own
// MediaCodec shadows, an H.264 decoder whose frames are its input and an AAC decoder that outputs
// silence of about the input's length (whole 16-bit stereo frames), enough for the player to
// render the server stand-in's streams. The host side installs them: the start (AppHost) and the
// tests that play.
package com.example.bilitv.host

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

fun installDecoders() {
    ShadowMediaCodecList.reset()
    // Media3 keeps the decoder list it found for the whole process.
    MediaCodecUtil.clearDecoderInfoCache()
    val avc = listOf(
        CodecProfileLevel.AVCProfileBaseline,
        CodecProfileLevel.AVCProfileConstrainedBaseline,
        CodecProfileLevel.AVCProfileMain,
        CodecProfileLevel.AVCProfileHigh,
    ).map { it to CodecProfileLevel.AVCLevel52 }
    decoder("host.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, avc, CodecCapabilities.COLOR_FormatYUV420Flexible) { input, output ->
        output.put(input)
    }
    decoder("host.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, listOf(CodecProfileLevel.AACObjectLC to 0), null) { input, output ->
        output.put(ByteArray(input.remaining() and 3.inv()))
        input.position(input.limit())
    }
}

private fun decoder(name: String, mime: String, profileLevels: List<Pair<Int, Int>>, colorFormat: Int?, codec: ShadowMediaCodec.CodecConfig.Codec) {
    val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
        .setIsEncoder(false)
        .setProfileLevels(profileLevels.map { (p, l) -> CodecProfileLevel().apply { profile = p; level = l } }.toTypedArray())
        .apply { if (colorFormat != null) setColorFormats(intArrayOf(colorFormat)) }
        .build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build())
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000, codec))
}
