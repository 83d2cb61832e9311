/*
 * Drives the player view model through dispatched PlayerAction values and checks three things: its
 * state, the seeks and play-url requests that PlayerTestGraph records, and what reaches the
 * preference and checkpoint stores. Each test gets a new stub server and graph from start, and
 * stop tears them down, so checkpoints, preferences and login do not carry from one test to the
 * next. Waiting goes through await on the view model's state or awaitMain for anything else, each
 * given a message naming what is awaited. Tests whose outcome depends on stored defaults use
 * loadedViewModel, so that those defaults are read before Enter applies them.
 */
package com.example.bilitv.feature.player

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.PlaybackCheckpoint
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.model.VideoScaleMode
import com.example.bilitv.core.player.AudioLevelingResult
import com.example.bilitv.host.installDecoders
import com.example.bilitv.stub.StubServer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The player's jobs through PlayerViewModel.dispatch, with the real repositories against the stub
 * server and real playback of the stub's two-second media.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerViewModelTest {
    /**
     * Recreated for every test in start and stopped in stop, so each test sees the stub's initial
     * data, with no leftover likes, coins or favorites.
     */
    private lateinit var stub: StubServer
    private lateinit var graph: PlayerTestGraph

    @Before
    fun start() {
        // The server is started before the graph is built, so anything the graph aims at the
        // server finds it already listening.
        stub = StubServer.start()
        graph = PlayerTestGraph(ApplicationProvider.getApplicationContext())
        // Without these decoders the stub media could not play, and no test that waits for a
        // playing Ready state could finish.
        installDecoders()
    }

    @After
    fun stop() {
        // The graph is closed while the server is still up, so nothing in it is left talking to a
        // server that has already gone.
        graph.close()
        stub.stop()
        // Later tests register their own decoders; the player's cached list of these must go.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /**
     * The safe cast gives null for Loading or Error, and null == true is false, so only a Ready
     * state with playing set ends the wait; a paused Ready keeps waiting.
     */
    private fun PlayerViewModel.awaitPlaying() =
        await("playback") { (it.playbackState as? PlaybackState.Ready)?.playing == true }

    /** A view model whose stored defaults have been read, so entering applies them. */
    private fun loadedViewModel() = graph.viewModel().also { vm -> vm.await("defaults") { it.playbackDefaults != null } }

    /**
     * Takes the store's current value once, blocking the test thread; it does not wait for a later
     * change.
     */
    private fun preferences() = runBlocking { graph.preferences.preferences.first() }

    @Test
    fun ugcVideoStartsFromItsSavedCheckpoint() {
        runBlocking {
            // A checkpoint 40_000 ms into a 97_000 ms video, filed under the type, bvid and cid
            // key that pauseSavesTheCheckpoint reads back under the "guest" account.
            graph.checkpoints.save(PlaybackCheckpoint("ugc:BV12N7xUzSUR:500011", 40_000, 97_000, 1L, false, "local", null))
        }
        val vm = graph.viewModel()
        vm.dispatch(PlayerAction.Enter("BV12N7xUzSUR", 500011))
        // The test waits for the recorded seek rather than for playback, because the seek to
        // 40_000 is what shows the saved position was used instead of starting at 0.
        awaitMain(message = "the checkpoint seek") { 40_000L in graph.seeks }

        assertEquals("十分钟学会番茄炒蛋", vm.state.title)
        assertEquals(500011L, vm.state.currentCid)
        // single() fails if entering made more or fewer than one play-url request, so this also
        // checks that resuming did not fetch the stream twice.
        assertEquals(500011L, graph.playbackRequests.single().cid)
    }

    @Test
    fun pgcEpisodePlaysAndALoginOnlySeasonAsksForLogin() {
        val vm = graph.viewModel()
        // Season 3001 entered at episode 7002 must land on index 1 of the season's three pages,
        // with isPgc set.
        vm.dispatch(PlayerAction.EnterPgc(3001, 7002))
        vm.awaitPlaying()
        assertTrue(vm.state.isPgc)
        assertEquals("晨光之旅", vm.state.title)
        assertEquals(1, vm.state.currentPageIndex)
        assertEquals(3, vm.state.pages.size)

        // The graph never logs in here, so entering season 3002 ends in an Error whose kind is
        // LoginRequired instead of in playback.
        vm.dispatch(PlayerAction.EnterPgc(3002))
        vm.await("the login error") { (it.playbackState as? PlaybackState.Error)?.kind == "LoginRequired" }
        assertTrue(vm.state.error!!.contains("登录"))
    }

    @Test
    fun collectionQueuePlaysTheChosenItemAndStepsThroughTheCollection() {
        val vm = graph.viewModel()
        vm.dispatch(PlayerAction.EnterCollection("BV1SHnAn9nVA", 500061))
        // Both conditions are needed, because the collection can arrive before or after the chosen
        // item's stream is ready.
        vm.await("the collection") { it.collection != null && it.playbackState is PlaybackState.Ready }
        // The entered item is the first of the three, so the collection index starts at 0.
        assertEquals(listOf("BV1SHnAn9nVA", "BV1FChxGraHN", "BV17K471QD8v"), vm.state.collection!!.items.map { it.video.bvid })
        assertEquals(0, vm.state.currentCollectionIndex)

        vm.dispatch(PlayerAction.ShowCollectionQueue)
        assertTrue(vm.state.collectionPickerVisible)
        // The picker closes as soon as an item is selected, before the third item has loaded; the
        // await that follows covers the loading.
        vm.dispatch(PlayerAction.SelectCollectionItem(2))
        assertFalse(vm.state.collectionPickerVisible)
        vm.await("the third item") { it.currentBvid == "BV17K471QD8v" && it.playbackState is PlaybackState.Ready }

        // In collection mode PlayPrev steps through the collection rather than through pages,
        // going from index 2 back to index 1.
        vm.dispatch(PlayerAction.PlayPrev)
        vm.await("the previous item") { it.currentBvid == "BV1FChxGraHN" && it.currentCollectionIndex == 1 }
        assertTrue(vm.state.collectionMode)
    }

    @Test
    fun pagesStepAndThePlayModeDecidesWhatFollowsTheEnd() {
        val vm = graph.viewModel()
        // A multi-page video entered at cid 500031; PlayNext moves to index 1 and cid 500032, and
        // PlayPrev returns.
        vm.dispatch(PlayerAction.Enter("BV1K1Mmg73td", 500031))
        vm.awaitPlaying()
        vm.dispatch(PlayerAction.PlayNext)
        vm.await("page 2") { it.currentPageIndex == 1 && it.currentCid == 500032L }
        vm.dispatch(PlayerAction.PlayPrev)
        vm.await("page 1") { it.currentPageIndex == 0 && it.currentCid == 500031L }

        // Each mode is read straight after its dispatch, so CyclePlayMode updates state without
        // waiting; the three steps give LOOP_SINGLE, LOOP_LIST and then SEQUENCE.
        val modes = List(3) { vm.dispatch(PlayerAction.CyclePlayMode); vm.state.playMode }
        assertEquals(listOf(PlayMode.LOOP_SINGLE, PlayMode.LOOP_LIST, PlayMode.SEQUENCE), modes)

        // In list loop the end of the last page starts the first one again.
        vm.dispatch(PlayerAction.SelectPlayMode(PlayMode.LOOP_LIST))
        // Index 2 is the last page. Under LOOP_LIST, the end of its short media must wrap to index
        // 0 rather than stop.
        vm.dispatch(PlayerAction.SelectPage(2))
        vm.await("the last page") { it.currentPageIndex == 2 && it.playbackState is PlaybackState.Ready }
        // This only passes once the last page's media has actually played to its end.
        vm.await("the wrap to page 1") { it.currentPageIndex == 0 }
    }

    @Test
    fun sequenceModeArmsTheEndActionAtTheEndOfTheQueue() {
        val vm = graph.viewModel()
        vm.dispatch(PlayerAction.Enter("BV1CxmaAR85X", 500021))
        // Nothing here changes the play mode, and this single video has no next page, so reaching
        // its end arms the end action; the detail route then names the same bvid.
        vm.await("the end of the video") { it.playbackEndActionReady }
        assertEquals("detail/BV1CxmaAR85X", vm.state.currentUgcDetailRoute())
    }

    @Test
    fun transportPausesPlaysSeeksAndLocks() {
        val vm = graph.viewModel()
        vm.dispatch(PlayerAction.Enter("BV12N7xUzSUR", 500011))
        vm.awaitPlaying()
        vm.dispatch(PlayerAction.Pause)
        // The wait is for a Ready state with playing false, because the pause is applied by the
        // player after the dispatch returns.
        vm.await("pause") { (it.playbackState as? PlaybackState.Ready)?.playing == false }

        // The order of these steps matters: the last two recorded seeks must be the 1_000 ms seek
        // and then the rewind's 0.
        vm.dispatch(PlayerAction.Seek(1_000))
        vm.await("the seek") { it.playbackState is PlaybackState.Ready }
        vm.dispatch(PlayerAction.Rewind)
        // A Rewind from 1_000 ms is recorded as a seek to 0, not to a negative position.
        assertEquals(listOf(1_000L, 0L), graph.seeks.takeLast(2))
        vm.await("the rewind") { it.playbackState is PlaybackState.Ready }
        // A scrub that is not committed seeks nowhere.
        vm.dispatch(PlayerAction.BeginRemoteScrub(1))
        vm.dispatch(PlayerAction.FinishRemoteScrub(commit = false))
        // The last seek is still the rewind's 0, so the cancelled scrub added nothing to the
        // recorded seeks.
        assertEquals(0L, graph.seeks.last())

        // Locking also hides the controls; unlocking shows them again.
        vm.dispatch(PlayerAction.ToggleLock)
        assertTrue(vm.state.locked)
        assertFalse(vm.state.controlsVisible)
        vm.dispatch(PlayerAction.ToggleLock)
        assertTrue(vm.state.controlsVisible)

        // Coming from the paused state, TogglePlayPause resumes playback.
        vm.dispatch(PlayerAction.TogglePlayPause)
        vm.awaitPlaying()
    }

    @Test
    fun qualityFallsBackToTheNearestOfferedAndAChangeFetchesThePlayUrlAgain() {
        val vm = graph.viewModel()
        vm.dispatch(PlayerAction.Enter("BV12N7xUzSUR", 500011))
        vm.awaitPlaying()
        // A guest is offered up to 720P, so the default 1080P falls back to it.
        assertEquals(80, graph.playbackRequests.single().quality)
        // The stream came back with track 64 although the request asked for 80. The state shows
        // the label of the track that was delivered, plus a fallback reason.
        assertEquals(64, vm.state.actualVideoTrackId)
        assertEquals("720P 高清", vm.state.quality)
        assertTrue(vm.state.qualityFallbackReason!!.contains("最近可用档位"))

        // A manual change makes a new play-url request at the chosen quality. When track 32 is
        // delivered as asked, the fallback reason is cleared.
        vm.dispatch(PlayerAction.ChangeQuality(32, "480P 清晰"))
        vm.await("the new quality") { it.actualVideoTrackId == 32 && it.playbackState is PlaybackState.Ready }
        assertEquals(32, graph.playbackRequests.last().quality)
        assertEquals("480P 清晰", vm.state.quality)
        assertNull(vm.state.qualityFallbackReason)
    }

    @Test
    fun audioTrackPreferenceReloadsTheSource() {
        val vm = graph.viewModel()
        vm.dispatch(PlayerAction.Enter("BV12N7xUzSUR", 500011))
        vm.awaitPlaying()
        // The new preference shows in state at once. confirmedAudioTrackPreference changes only
        // after the reloaded source is ready, and that reload is the second play-url request.
        vm.dispatch(PlayerAction.ChangeAudioTrackPreference(AudioTrackPreference.HIGH_QUALITY))

        assertEquals(AudioTrackPreference.HIGH_QUALITY, vm.state.audioTrackPreference)
        vm.await("the reloaded source") {
            it.playbackState is PlaybackState.Ready && it.confirmedAudioTrackPreference == AudioTrackPreference.HIGH_QUALITY
        }
        assertEquals(2, graph.playbackRequests.size)

        // Leveling chosen in the preferences reaches the playing session's audio effect.
        runBlocking { graph.preferences.updateAudioLevelingMode(AudioLevelingMode.STANDARD) }
        // The preference change is made in the store rather than dispatched, so this checks that
        // the view model follows the store while a session is playing.
        vm.await("the leveling") { it.audioLevelingStatus.result == AudioLevelingResult.ENABLED }
    }

    @Test
    fun speedChangesAndIsSavedOnlyWhileRememberSpeedIsOn() {
        val vm = loadedViewModel()
        // From 1.5, one CycleSpeed step gives 1.75. Remember speed is on by default here, so the
        // result is written to the preferences.
        vm.dispatch(PlayerAction.ChangeSpeed(1.5f))
        vm.dispatch(PlayerAction.CycleSpeed)
        assertEquals(1.75f, vm.state.speed)
        awaitMain(message = "the saved speed") { preferences().playbackSpeed == 1.75f }

        runBlocking { graph.preferences.updateRememberPlaybackSpeed(false) }
        // Waiting for the view model to see the flag off keeps the next change from being judged
        // under the old setting.
        vm.await("remember speed off") { it.playbackDefaults?.rememberPlaybackSpeed == false }
        vm.dispatch(PlayerAction.ChangeSpeed(2f))
        assertEquals(2f, vm.state.speed)
        // Draining the main looper and sleeping gives any write that the 2.0 change might start
        // time to land, so the check that 1.75 is still stored means something.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        assertEquals(1.75f, preferences().playbackSpeed)
    }

    @Test
    fun danmakuSegmentsShowAndAKeywordRuleHidesThem() {
        val vm = graph.viewModel()
        vm.dispatch(PlayerAction.Enter("BV12N7xUzSUR", 500011))
        // Danmaku are read from the overlay state flow rather than from vm.state, since the active
        // list lives there.
        awaitMain(message = "the first danmaku") { vm.getDanmakuOverlayState().value.activeDanmaku.any { it.text == "前排" } }
        vm.dispatch(PlayerAction.Pause)

        // The call returns true when the rule is accepted. With exact set, the word goes to the
        // exact-match list, as the stored preferences show.
        assertTrue(vm.savePlaybackBlockedWords(exact = true, words = listOf("前排")))
        awaitMain(message = "the rule to apply") { vm.getDanmakuOverlayState().value.activeDanmaku.none { it.text == "前排" } }
        assertEquals(listOf("前排"), preferences().danmakuExactBlockedWords)
    }

    @Test
    fun subtitlesLoadThePreferredTrackAndTheOffsetIsClampedToSteps() {
        // The mode is stored before the view model is created, so loadedViewModel reads it as a
        // default and Enter applies it.
        runBlocking { graph.preferences.updateSubtitleMode(SubtitleMode.ON) }
        val vm = loadedViewModel()
        vm.dispatch(PlayerAction.Enter("BV12N7xUzSUR", 500011))
        // The first cue's text appearing shows that the preferred track, 700011, was fetched and
        // is being timed against playback.
        awaitMain(message = "the first cue") { vm.getSubtitleText().value == "大家好" }
        assertEquals(700011L, vm.state.actualSubtitleTrackId)
        assertEquals(SubtitleMode.ON, vm.state.subtitleMode)

        // An offset of 250 is stored as 200, so values are snapped to a step. -9_000 is held at
        // the -5_000 floor.
        vm.dispatch(PlayerAction.SetSubtitleTimeOffsetMs(250))
        assertEquals(200, vm.state.subtitleTimeOffsetMs)
        vm.dispatch(PlayerAction.SetSubtitleTimeOffsetMs(-9_000))
        assertEquals(-5_000, vm.state.subtitleTimeOffsetMs)
    }

    @Test
    fun aspectAndScaleChosenForAVideoOutliveNewDefaultsUntilTheNextVideo() {
        val vm = loadedViewModel()
        // These choices apply to the current video only; they are not written as defaults.
        vm.dispatch(PlayerAction.SetVideoAspectRatio(VideoAspectRatio.RATIO_4_3))
        vm.dispatch(PlayerAction.SetVideoScaleMode(VideoScaleMode.CROP))

        runBlocking { graph.preferences.updateVideoAspectRatio(VideoAspectRatio.RATIO_16_9) }
        vm.await("the new default") { it.playbackDefaults?.videoAspectRatio == VideoAspectRatio.RATIO_16_9 }
        // A new stored default does not override the choice already made for the video in front of
        // the user.
        assertEquals(VideoAspectRatio.RATIO_4_3, vm.state.videoAspectRatio)

        // Entering a video drops the per-video choices and takes the defaults: 16:9 from the
        // store, and FIT for scale, since no scale default was changed.
        vm.dispatch(PlayerAction.Enter("BV12N7xUzSUR", 500011))
        assertEquals(VideoAspectRatio.RATIO_16_9, vm.state.videoAspectRatio)
        assertEquals(VideoScaleMode.FIT, vm.state.videoScaleMode)
    }

    @Test
    fun likeFromThePlayerReachesTheServer() {
        // Likes, coins and favorites need a logged-in account on the stub.
        graph.login(stub)
        val vm = graph.viewModel()
        vm.dispatch(PlayerAction.Enter("BV12N7xUzSUR", 500011))
        // Toggling before the interaction status has loaded would act on an unknown starting
        // state.
        vm.await("the interaction status") { it.interactionStatusLoaded }
        vm.dispatch(PlayerAction.ToggleLike)
        vm.await("the like") { it.isLiked }
        // The like is read back from the server through the account repository, not from view
        // model state.
        assertTrue(runBlocking { graph.account.getVideoInteractionState(100001).liked })
    }

    @Test
    fun coinIsConfirmedWithTheChosenNumberAndCannotBeGivenTwice() {
        graph.login(stub)
        val vm = graph.viewModel()
        vm.dispatch(PlayerAction.Enter("BV12N7xUzSUR", 500011))
        vm.await("the interaction status") { it.interactionStatusLoaded }
        // The first ToggleCoin opens a confirmation. The coin is sent only on ConfirmCoin, with
        // the number selected before it.
        vm.dispatch(PlayerAction.ToggleCoin)
        assertTrue(vm.state.coinConfirmationVisible)
        vm.dispatch(PlayerAction.SelectCoinNumber(2))
        vm.dispatch(PlayerAction.ConfirmCoin)
        // Both flags are checked, so the state is read after the request has finished, not while
        // it is in flight.
        vm.await("the coin") { it.isCoined && !it.coinActionInProgress }
        assertEquals(2, vm.state.coinCount)
        assertEquals(2, runBlocking { graph.account.getVideoInteractionState(100001).coinCount })

        // Once the video is coined, ToggleCoin opens no confirmation and sets an error message
        // instead.
        vm.dispatch(PlayerAction.ToggleCoin)
        assertFalse(vm.state.coinConfirmationVisible)
        assertEquals("投币后无法退回", vm.state.error)
    }

    @Test
    fun favoriteAddsTheVideoToTheChosenFolder() {
        graph.login(stub)
        val vm = graph.viewModel()
        vm.dispatch(PlayerAction.Enter("BV1CxmaAR85X", 500021))
        vm.await("the interaction status") { it.interactionStatusLoaded }
        // ToggleFavorite loads the account's folders and opens the picker. Each folder records
        // whether it already holds the video.
        vm.dispatch(PlayerAction.ToggleFavorite)
        vm.await("the folders") { it.favoriteFolders.isNotEmpty() && !it.favoriteFoldersLoading }
        assertEquals(false, vm.state.favoriteFolders.first { it.id == 88800201L }.containsVideo)

        // Choosing a folder that does not yet hold the video adds the video to it, and the picker
        // closes.
        vm.dispatch(PlayerAction.SelectFavoriteFolder(88800201))
        vm.await("the favorite") { it.isFavorite && !it.favoriteActionInProgress }
        assertFalse(vm.state.favoriteFolderPickerVisible)
        assertTrue(runBlocking { graph.account.getVideoInteractionState(100002).favorite })
    }

    @Test
    fun settingsDrawerSavesAPlaybackDefault() {
        val vm = loadedViewModel()
        vm.dispatch(PlayerAction.ToggleSettingsPanel)
        assertTrue(vm.state.settingsPanelVisible)

        // A speed of 3.0 is refused and returns false, so nothing is saved. 1.5 is accepted, and
        // playbackDefaultsSavingId returns to null once the save is done.
        assertFalse(vm.savePlaybackDefault("default_speed", "3.0"))
        assertTrue(vm.savePlaybackDefault("default_speed", "1.5"))
        vm.await("the saved default") { it.playbackDefaultsSavingId == null && it.playbackDefaults?.playbackSpeed == 1.5f }
        assertEquals(1.5f, preferences().playbackSpeed)
    }

    @Test
    fun diagnosticsOverlayAndTheExportedReport() {
        val vm = graph.viewModel()
        vm.dispatch(PlayerAction.Enter("BV12N7xUzSUR", 500011))
        vm.awaitPlaying()
        vm.dispatch(PlayerAction.ToggleDiagnosticsOverlay)
        assertTrue(vm.state.diagnosticsOverlayEnabled)

        // The report is built from the current state; the written text shows that it keeps the
        // quality label and leaves out the video title.
        val report = buildPlaybackDiagnosticsReport(vm.state, "1.0", 1, "maker", "model", "15", 35, 1920, 1080, 2f)
        // The document the user picked in the system's save dialog.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/diagnostics.txt")
        val saved = ByteArrayOutputStream()
        val resolver = ApplicationProvider.getApplicationContext<Application>().contentResolver
        // Writes to this document go into the byte stream, so the test can read back exactly what
        // writePlaybackDiagnosticsReport wrote.
        shadowOf(resolver).registerOutputStream(document, saved)
        runBlocking { writePlaybackDiagnosticsReport(resolver, document, report) }
        val written = saved.toString(Charsets.UTF_8.name())
        assertTrue(written.contains("playback.quality=720P 高清"))
        assertFalse(written.contains("十分钟学会番茄炒蛋"))
    }

    @Test
    fun pauseSavesTheCheckpoint() {
        val vm = graph.viewModel()
        vm.dispatch(PlayerAction.Enter("BV12N7xUzSUR", 500011))
        vm.awaitPlaying()
        vm.dispatch(PlayerAction.Pause)
        // The checkpoint is saved by the pause and arrives after the dispatch returns, so the
        // store is read repeatedly until the entry exists.
        awaitMain(message = "the checkpoint") {
            runBlocking { graph.checkpoints.get("guest", "ugc:BV12N7xUzSUR:500011") } != null
        }
        val saved = runBlocking { graph.checkpoints.get("guest", "ugc:BV12N7xUzSUR:500011") }!!
        assertFalse(saved.completed)
        // The stored duration is 97_000 ms, not the two-second length of the media that actually
        // played.
        assertEquals(97_000L, saved.durationMs)
    }
}
