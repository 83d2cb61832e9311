/*
 * Runs the live player view model against a StubServer with the app's LiveGraph repositories and
 * preferences, mostly on Media3 playback sessions. It checks playback, quality and line switching,
 * danmaku, saved defaults and stall reconnection. View models live in a ViewModelStore owned by
 * the test, so clearing it in @After ends them before the server stops. The live repository is
 * wrapped to record every room and quality it requests, which is how the tests see reconnects and
 * the defaults in use. Waits that need a playing stream allow 30 s.
 */
package com.example.bilitv.feature.live

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.content.LiveDanmakuEvent
import com.example.bilitv.core.content.LiveDanmakuRepository
import com.example.bilitv.core.content.LiveRepository
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.player.Media3PlaybackSessionFactory
import com.example.bilitv.core.player.PlaybackSessionFactory
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.player.PlaybackSession
import com.example.bilitv.core.player.PlaybackVideoInputFormat
import com.example.bilitv.feature.browsetest.unused
import com.example.bilitv.host.installDecoders
import com.example.bilitv.stub.StubServer
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LivePlayerViewModelTest {
    private lateinit var stub: StubServer
    private lateinit var graph: LiveGraph
    private val viewModels = ViewModelStore()
    /**
     * (room, preferred quality) for each play-info request that returned.
     */
    private val playInfoRequests = mutableListOf<Pair<Long, Int>>()

    @Before
    fun start() {
        stub = StubServer.start()
        graph = LiveGraph(ApplicationProvider.getApplicationContext())
        // Decoders are installed before viewModel() creates any Media3 session.
        installDecoders()
    }

    @After
    fun stop() {
        // Clearing the view models releases their players and danmaku connections.
        viewModels.clear()
        // The server stops only after the view models are cleared.
        stub.stop()
    }

    /** The real repository, counting the play-info requests it sends. */
    private val live: LiveRepository by lazy {
        // lazy keeps graph from being read at construction, while the lateinit property is still
        // unset; the first read comes after @Before. A request is recorded only after graph.live
        // returns, so failed ones are not counted.
        object : LiveRepository by graph.live {
            override suspend fun getRoomPlaybackInfo(roomId: Long, preferredQuality: Int) =
                graph.live.getRoomPlaybackInfo(roomId, preferredQuality).also { playInfoRequests += roomId to preferredQuality }
        }
    }

    /**
     * get returns the model already stored for this class. Within a test, only the first call uses
     * the factory and these arguments.
     */
    private fun viewModel(
        sessions: PlaybackSessionFactory = Media3PlaybackSessionFactory(ApplicationProvider.getApplicationContext()),
        danmaku: LiveDanmakuRepository = object : LiveDanmakuRepository {
            override fun observe(roomId: Long) = emptyFlow<LiveDanmakuEvent>()
        },
    ) = ViewModelProvider(viewModels, viewModelFactory { initializer { LivePlayerViewModel(live, sessions, danmaku, graph.preferences) } })
        .get(LivePlayerViewModel::class.java)

    private fun LivePlayerViewModel.awaitPlaying(message: String) = awaitMain(30_000, message) {
        // Playing means all three hold: the stream is ready, it is playing, and no load is in
        // progress.
        uiState.value.streamReady && uiState.value.playing && !uiState.value.loading
    }

    @Test
    fun enteringARoomPlaysItsStreamAndPlayPauseFollowTheUser() {
        val viewModel = viewModel()
        viewModel.dispatch(LivePlayerAction.Enter(21004, "猫咪午睡直播"))
        viewModel.awaitPlaying("the room's stream to play")

        val state = viewModel.uiState.value
        assertEquals("猫咪午睡直播", state.roomTitle)
        // Entering asks with preference 0 and ends on quality 10000 out of four offered options,
        // on a line whose id starts with http_hls.
        assertEquals(listOf(10000, 400, 250, 150), state.liveQualityOptions.map { it.qn })
        assertEquals(10000, state.currentLiveQuality)
        assertTrue(state.currentLiveLineId!!.startsWith("http_hls"))
        assertEquals(listOf(21004L to 0), playInfoRequests)

        viewModel.dispatch(LivePlayerAction.TogglePlayPause)
        // TogglePlayPause is awaited, while Pause below is asserted at once, so Pause must change
        // the state synchronously.
        awaitMain(message = "pause") { !viewModel.uiState.value.playing }
        viewModel.dispatch(LivePlayerAction.Play)
        viewModel.awaitPlaying("play again")

        // The screen's lifecycle: paused in the background, playing again on return.
        viewModel.dispatch(LivePlayerAction.Pause)
        assertFalse(viewModel.uiState.value.playing)
        viewModel.dispatch(LivePlayerAction.Resume)
        viewModel.awaitPlaying("resume")
    }

    @Test
    fun qualityLineAndAspectChangesApplyToTheRoom() {
        val viewModel = viewModel()
        viewModel.dispatch(LivePlayerAction.Enter(21002, "深夜弹唱点歌"))
        viewModel.awaitPlaying("first stream")

        viewModel.dispatch(LivePlayerAction.ToggleQualityMenu)
        // Moving one step and applying picks 400, which sends a new request for it.
        viewModel.dispatch(LivePlayerAction.MoveQualitySelection(1))
        viewModel.dispatch(LivePlayerAction.ApplyFocusedQuality)
        awaitMain(30_000, "quality 400") { viewModel.uiState.value.currentLiveQuality == 400 && viewModel.uiState.value.streamReady }
        assertEquals(21002L to 400, playInfoRequests.last())

        // Any line whose id starts with http_stream will do. The switch is done when the current
        // and selected ids match and no switch is in progress.
        val flv = viewModel.uiState.value.liveLineOptions.first { it.id.startsWith("http_stream") }
        viewModel.dispatch(LivePlayerAction.SelectLiveLine(flv.id))
        awaitMain(30_000, "FLV line") { viewModel.uiState.value.currentLiveLineId == flv.id && viewModel.uiState.value.streamReady }
        assertEquals(flv.id, viewModel.uiState.value.selectedLiveLineId)
        assertFalse(viewModel.uiState.value.streamSwitchInProgress)

        viewModel.dispatch(LivePlayerAction.SelectLiveAspectRatio(VideoAspectRatio.RATIO_4_3))
        assertEquals(VideoAspectRatio.RATIO_4_3, viewModel.uiState.value.liveAspectRatio)
    }

    @Test
    fun roomDanmakuArrivesFilteredAndFollowsTheRoomSwitchAndArea() {
        // The blocked word is saved before the view model is created; two of the room's danmaku
        // texts pass.
        runBlocking { graph.preferences.updateDanmakuContainsBlockedWords(listOf("好可")) }
        // graph.danmaku replaces the empty default, so the room's danmaku connection is used.
        val viewModel = viewModel(danmaku = graph.danmaku)
        viewModel.dispatch(LivePlayerAction.Enter(21004, "猫咪午睡直播"))
        awaitMain(message = "danmaku") { viewModel.uiState.value.activeDanmaku.size == 2 }

        assertEquals(listOf("猫猫睡着了", "呼噜声"), viewModel.uiState.value.activeDanmaku.map { it.text })
        assertEquals(LiveDanmakuConnectionState.CONNECTED, viewModel.uiState.value.danmakuConnection)

        // Area and switch take effect synchronously: turning danmaku off clears what is shown and
        // marks the connection DISABLED.
        viewModel.dispatch(LivePlayerAction.SelectDanmakuArea(25))
        assertEquals(25, viewModel.uiState.value.danmakuScreenAreaPercent)
        viewModel.dispatch(LivePlayerAction.ToggleRoomDanmaku)
        assertFalse(viewModel.uiState.value.danmakuEnabled)
        assertEquals(LiveDanmakuConnectionState.DISABLED, viewModel.uiState.value.danmakuConnection)
        assertTrue(viewModel.uiState.value.activeDanmaku.isEmpty())
    }

    @Test
    fun liveDefaultsAreSavedAndReadBack() {
        val viewModel = viewModel()
        // Waits for the preferences to settle before the first change.
        awaitMain { !viewModel.uiState.value.preferenceSaving }
        viewModel.dispatch(LivePlayerAction.ChangeDefaultLiveQuality(400))
        // Each change waits for its own value and for preferenceSaving to drop before the next is
        // sent.
        awaitMain(message = "quality saved") { viewModel.uiState.value.preferences.liveDefaultQuality == 400 && !viewModel.uiState.value.preferenceSaving }
        viewModel.dispatch(LivePlayerAction.ChangeDefaultLiveLineIndex(2))
        awaitMain(message = "line saved") { viewModel.uiState.value.preferences.liveDefaultLineIndex == 2 && !viewModel.uiState.value.preferenceSaving }
        viewModel.dispatch(LivePlayerAction.ChangeDefaultLiveAspectRatio(VideoAspectRatio.RATIO_16_9))
        awaitMain(message = "ratio saved") { viewModel.uiState.value.preferences.liveAspectRatio == VideoAspectRatio.RATIO_16_9 && !viewModel.uiState.value.preferenceSaving }
        viewModel.dispatch(LivePlayerAction.ChangeAutoReconnectLive(false))
        awaitMain(message = "reconnect saved") { !viewModel.uiState.value.preferences.autoReconnectLive && !viewModel.uiState.value.preferenceSaving }

        // Reads the stored values straight from the preferences flow rather than from the view
        // model.
        val stored = runBlocking { graph.preferences.preferences.first() }
        assertEquals(listOf(400, 2), listOf(stored.liveDefaultQuality, stored.liveDefaultLineIndex))
        assertEquals(VideoAspectRatio.RATIO_16_9, stored.liveAspectRatio)
        assertFalse(stored.autoReconnectLive)

        // A new room opens with the saved quality and line.
        viewModel.dispatch(LivePlayerAction.Enter(21001, "今晚通关像素城堡"))
        viewModel.awaitPlaying("stream with the defaults")
        assertEquals(21001L to 400, playInfoRequests.last())
        // This assertion ties the saved line index 2 to liveLineOptions[1].
        assertEquals(viewModel.uiState.value.liveLineOptions[1].id, viewModel.uiState.value.currentLiveLineId)
    }

    @Test
    fun aStallPastTheDeadlineReconnectsWithNewPlayInfo() {
        // The session stands in for the player so the stall can be made on cue.
        val sessions = mutableListOf<MutableStateFlow<PlaybackState>>()
        val factory = object : PlaybackSessionFactory {
            override fun create(): PlaybackSession {
                val state = MutableStateFlow<PlaybackState>(PlaybackState.Idle).also { sessions += it }
                return object : PlaybackSession by unused() {
                    override val state = state
                    override val videoInputFormat = MutableStateFlow<PlaybackVideoInputFormat?>(null)
                    override fun setAudioLevelingMode(mode: AudioLevelingMode) = Unit
                    override fun prepareLive(url: String) {
                        state.value = PlaybackState.Ready(0, 0, playing = true, controlsVisible = true)
                    }
                    /**
                     * isPlaying stays true and pause does nothing; the stall is signalled only
                     * through state.
                     */
                    override fun isPlaying() = true
                    override fun pause() = Unit
                    override fun release() = Unit
                }
            }
        }
        val viewModel = viewModel(sessions = factory)
        viewModel.dispatch(LivePlayerAction.Enter(21003, "一起包饺子"))
        viewModel.awaitPlaying("first session")

        // Buffering starts the stall timer. idleFor advances the main looper's clock and runs what
        // falls due, so no real time passes.
        sessions.single().value = PlaybackState.Buffering(0)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(14))
        // At 14 s, still short of the deadline, no reconnect has asked for play info.
        assertEquals(1, playInfoRequests.size)
        // Past the 15 s deadline, and before the first reconnect's 750 ms wait ends.
        looper.idleFor(Duration.ofMillis(1_200))
        // At 14 + 1.2 = 15.2 s, the first reconnect is announced in the error.
        assertEquals("直播中断，正在重新连接（1/2）", viewModel.uiState.value.error)

        viewModel.awaitPlaying("the reconnected session")
        // The reconnect fetches play info again with the same preference 0 and builds a second
        // session.
        assertEquals(listOf(21003L to 0, 21003L to 0), playInfoRequests)
        assertEquals(2, sessions.size)
    }
}
