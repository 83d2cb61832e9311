/*
 * Drives the live player screen with remote-control key presses sent through Compose key input.
 * The live repository and playback sessions are written in the test, and after each key both the
 * on-screen nodes and the view model's state are checked. The repository records each requested
 * quality, and every session reports Ready as soon as it is prepared, so no stream or decoder is
 * involved. The single test walks the control bar, the settings panel and a quality change in
 * order.
 */
package com.example.bilitv.feature.live

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.content.LiveDanmakuEvent
import com.example.bilitv.core.content.LiveDanmakuRepository
import com.example.bilitv.core.content.LiveRepository
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.LivePlaybackInfo
import com.example.bilitv.core.model.LiveQualityOption
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.player.PlaybackSession
import com.example.bilitv.core.player.PlaybackSessionFactory
import com.example.bilitv.core.player.PlaybackVideoInputFormat
import com.example.bilitv.feature.browsetest.unused
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@OptIn(ExperimentalTestApi::class)
class LivePlayerScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Each preferredQuality the view model asks for, in order.
     */
    private val requestedQualities = mutableListOf<Int>()

    private val live = object : LiveRepository by unused() {
        override suspend fun getRoomPlaybackInfo(roomId: Long, preferredQuality: Int): LivePlaybackInfo {
            requestedQualities += preferredQuality
            // A preference of 0 is answered with 10000, and any other value is echoed back. The
            // offered options are 10000 and 400 every time.
            val qn = if (preferredQuality == 0) 10000 else preferredQuality
            return LivePlaybackInfo("https://cn-live-1.bilivideo.com/live-bvc/$roomId/index.m3u8", qn, listOf(LiveQualityOption(10000, "原画"), LiveQualityOption(400, "蓝光")))
        }
    }

    /** Sessions that are ready as soon as they are prepared. */
    private val sessions = object : PlaybackSessionFactory {
        // Members not overridden go to unused() by delegation.
        override fun create(): PlaybackSession = object : PlaybackSession by unused() {
            override val state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
            override val videoInputFormat = MutableStateFlow<PlaybackVideoInputFormat?>(null)
            var playing = false
            override fun setAudioLevelingMode(mode: AudioLevelingMode) = Unit
            // Preparing starts playing at once through play().
            override fun prepareLive(url: String) = play()
            // play and pause keep the playing flag and the published state in step, so isPlaying
            // and the state agree.
            override fun play() {
                playing = true
                state.value = PlaybackState.Ready(0, 0, playing = true, controlsVisible = true)
            }
            override fun pause() {
                playing = false
                state.value = PlaybackState.Ready(0, 0, playing = false, controlsVisible = true)
            }
            override fun isPlaying() = playing
            override fun bindTextureView(textureView: android.view.TextureView) = Unit
            override fun release() = Unit
        }
    }

    @Test
    fun remoteKeysDriveTheControlsAndTheSettingsPanel() {
        val viewModel = LivePlayerViewModel(
            live,
            sessions,
            object : LiveDanmakuRepository { override fun observe(roomId: Long) = emptyFlow<LiveDanmakuEvent>() },
            LiveGraph(ApplicationProvider.getApplicationContext()).preferences,
        )
        compose.setContent { LivePlayerScreen(roomId = 21004, title = "猫咪午睡直播", viewModel = viewModel) }
        awaitMain(message = "stream ready") { viewModel.uiState.value.streamReady }

        // Confirm shows the control bar; confirm again pauses (focus is on play/pause).
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        // waitForIdle lets the key's effects reach the state before it is read.
        compose.waitForIdle()
        assertTrue(viewModel.uiState.value.controlsVisible)
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitForIdle()
        assertFalse(viewModel.uiState.value.playing)

        // Menu opens settings (the control bar gives way to it); its first row is the room quality.
        compose.onRoot().performKeyInput { pressKey(Key.Menu) }
        compose.onNodeWithText("房间线路").assertExists()
        assertFalse(viewModel.uiState.value.controlsVisible)
        // Right on the quality row must bring up its options, including 蓝光.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        compose.onNodeWithText("蓝光").assertExists()
        // Down, then Center, must pick 400, the option after 10000.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        compose.waitForIdle()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        awaitMain(message = "quality 400") { viewModel.uiState.value.currentLiveQuality == 400 && viewModel.uiState.value.streamReady }
        // The 0 comes from the request made on entry; 400 is the only request the choice adds.
        assertEquals(listOf(0, 400), requestedQualities)

        // A choice returns to the root page; Back there closes the panel and brings the bar back.
        compose.onNodeWithText("房间线路").assertExists()
        compose.onRoot().performKeyInput { pressKey(Key.Back) }
        compose.onNodeWithText("房间线路").assertDoesNotExist()
        assertTrue(viewModel.uiState.value.controlsVisible)
    }
}
