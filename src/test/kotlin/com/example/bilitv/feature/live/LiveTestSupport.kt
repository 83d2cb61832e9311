package com.example.bilitv.feature.live

import android.content.Context
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.example.bilitv.core.content.impl.LiveRepositoryImpl
import com.example.bilitv.core.danmaku.LiveDanmakuRepositoryImpl
import com.example.bilitv.core.datastore.UserPreferencesRepository
import com.example.bilitv.core.network.AccountSessionGate
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.di.NetworkModule
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The live repositories as the graph builds them, talking to whatever the JVM's proxy settings point at. */
class LiveGraph(context: Context) {
    private val gate = AccountSessionGate()
    private val client = NetworkModule.provideBiliHttpClient(context, gate)
    private val requests = NetworkModule.provideEndpointRequestFactory(NetworkModule.provideWbiKeyProvider(client), client)
    private val executor = ApiExecutor(client, requests, gate)
    val live = LiveRepositoryImpl(requests, executor)
    val danmaku = LiveDanmakuRepositoryImpl(requests, executor, client)
    val preferences = UserPreferencesRepository(
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) {
            File.createTempFile("live-prefs", ".preferences_pb").also { it.delete() }
        },
    )
}

/**
 * Runs the main looper (viewModelScope) until [done] holds, while IO and the player work on their
 * own threads. Robolectric's clock moves only when a test moves it, so it is moved with the real
 * one: the player's threads schedule their work by it.
 */
fun awaitMain(timeoutMs: Long = 15_000, message: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out waiting for $message", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/**
 * The device's decoders, as the host provides them under Robolectric: an H.264 decoder whose frames
 * are its input and an AAC decoder that outputs silence of about the input's length (whole 16-bit
 * stereo frames), enough for the player to render the stub's stream.
 */
fun installDecoders() {
    val avcProfiles = listOf(
        CodecProfileLevel.AVCProfileConstrainedBaseline,
        CodecProfileLevel.AVCProfileBaseline,
        CodecProfileLevel.AVCProfileMain,
        CodecProfileLevel.AVCProfileHigh,
    )
    decoder("robolectric.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, avcProfiles.map { it to CodecProfileLevel.AVCLevel62 }, CodecCapabilities.COLOR_FormatYUV420Flexible) { input, output ->
        output.put(input)
    }
    decoder("robolectric.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, listOf(CodecProfileLevel.AACObjectLC to 0), null) { input, output ->
        output.put(ByteArray(input.remaining() and 3.inv()))
        input.position(input.limit())
    }
}

private fun decoder(
    name: String,
    mime: String,
    profileLevels: List<Pair<Int, Int>>,
    colorFormat: Int?,
    codec: ShadowMediaCodec.CodecConfig.Codec,
) {
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
    val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(format)
        .setIsEncoder(false)
        .setProfileLevels(profileLevels.map { (p, l) -> CodecProfileLevel().apply { profile = p; level = l } }.toTypedArray())
        .apply { if (colorFormat != null) setColorFormats(intArrayOf(colorFormat)) }
        .build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build())
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000, codec))
}
