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

/** Runs the main looper (viewModelScope) until [done] holds, while IO and the player work on their own threads. */
fun awaitMain(timeoutMs: Long = 15_000, message: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out waiting for $message", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * The device's decoders, as the host provides them under Robolectric: an H.264 and an AAC decoder
 * whose output is their input, enough for the player to render the stub's stream.
 */
fun installDecoders() {
    decoder("robolectric.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel62, CodecCapabilities.COLOR_FormatYUV420Flexible)
    decoder("robolectric.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, CodecProfileLevel.AACObjectLC, 0, null)
}

private fun decoder(name: String, mime: String, profile: Int, level: Int, colorFormat: Int?) {
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
    val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(format)
        .setIsEncoder(false)
        .setProfileLevels(arrayOf(CodecProfileLevel().apply { this.profile = profile; this.level = level }))
        .apply { if (colorFormat != null) setColorFormats(intArrayOf(colorFormat)) }
        .build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build())
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
}
