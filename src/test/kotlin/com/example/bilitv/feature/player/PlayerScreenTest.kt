/*
 * Runs PlayerScreen with a view model from PlayerTestGraph against StubServer, pressing keys at
 * the root as a remote would. Each test starts the server, builds the graph and installs decoders;
 * afterwards it closes the graph, stops the server and clears Media3's cached decoder info. The
 * tests cover pausing, opening and closing the settings drawer, the confirmed exit on BACK, and
 * walking the drawer's nested menus by counted DOWN presses.
 */
package com.example.bilitv.feature.player

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.host.installDecoders
import com.example.bilitv.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@OptIn(ExperimentalTestApi::class)
class PlayerScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var stub: StubServer
    private lateinit var graph: PlayerTestGraph

    @Before
    fun start() {
        stub = StubServer.start()
        graph = PlayerTestGraph(ApplicationProvider.getApplicationContext())
        installDecoders()
    }

    @After
    fun stop() {
        // Closing the graph clears its view models, releasing their players, before the server
        // they stream from is stopped.
        graph.close()
        stub.stop()
        // Clears Media3's cached decoder lookups, so the next test's decoders are looked up
        // afresh.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    private fun press(key: Key) {
        // Every press is followed by waitForIdle, so the state read right after it already
        // reflects the key.
        compose.onRoot().performKeyInput { pressKey(key) }
        compose.waitForIdle()
    }

    /** Plays the video, opens the settings drawer and, for each count, moves down that many entries and presses OK. */
    private fun playAndOpenSettings(vararg downs: Int): PlayerViewModel {
        val vm = graph.viewModel()
        compose.setContent { PlayerScreen(onNavigate = {}, initialBvid = "BV12N7xUzSUR", initialCid = 500011, viewModel = vm) }
        // Playback must have begun before keys are sent, or the drawer would open over a player
        // that is still loading.
        vm.await("playback") { (it.playbackState as? PlaybackState.Ready)?.playing == true }
        press(Key.Menu)
        // Each count moves DOWN that many times and then presses OK; a count of 0 presses OK on
        // the entry that is already selected.
        for (count in downs) { repeat(count) { press(Key.DirectionDown) }; press(Key.DirectionCenter) }
        return vm
    }

    @Test
    fun theScreenPlaysTheVideoOpensSettingsAndLeavesOnConfirmedBack() {
        val routes = mutableListOf<String>()
        val vm = graph.viewModel()
        compose.setContent {
            PlayerScreen(onNavigate = { routes += it }, initialBvid = "BV12N7xUzSUR", initialCid = 500011, viewModel = vm)
        }
        vm.await("playback") { (it.playbackState as? PlaybackState.Ready)?.playing == true }
        press(Key.MediaPause)
        // Pausing keeps the Ready state and only clears its playing flag.
        assertEquals(false, (vm.state.playbackState as? PlaybackState.Ready)?.playing)
        compose.onNodeWithText("十分钟学会番茄炒蛋").assertExists()

        press(Key.Menu)
        assertTrue(vm.state.settingsPanelVisible)
        compose.onNodeWithText("常用").assertExists()
        press(Key.Back)
        assertFalse(vm.state.settingsPanelVisible)

        // BACK hides the controls, then asks once more before leaving playback.
        if (vm.state.controlsVisible) press(Key.Back)
        assertFalse(vm.state.controlsVisible)
        press(Key.Back)
        compose.onNodeWithText("再按一次返回键退出播放").assertExists()
        // The first BACK only shows the prompt and navigates nowhere; only the second one reports
        // "back".
        assertEquals(emptyList<String>(), routes)
        press(Key.Back)
        assertEquals(listOf("back"), routes)
    }

    @Test
    fun confirmingReplayLeavesTheConfirmationSoBackClosesTheDrawer() {
        // 全部设置 (the last entry), 播放行为 (the fourth), 从头播放 (the last).
        val vm = playAndOpenSettings(9, 3, 9)
        // OK on 从头播放 asks for confirmation first.
        compose.onNodeWithText("从头播放？").assertExists()
        press(Key.DirectionDown)
        // Moves off the default choice and confirms it, which closes the confirmation.
        press(Key.DirectionCenter)
        compose.onNodeWithText("从头播放？").assertDoesNotExist()

        // Three menus were opened, so three BACK presses must close the drawer; a confirmation
        // left open would take one of them.
        repeat(3) { press(Key.Back) }
        assertFalse(vm.state.settingsPanelVisible)
    }

    @Test
    fun addingARuleOpensADialogWhoseTextFieldHasFocus() {
        // 全部设置, 默认播放偏好 (the last), 弹幕（默认） (the third), 精确屏蔽词（默认） (after the 13 choices), 添加规则.
        playAndOpenSettings(9, 7, 2, 13, 0)
        compose.onNodeWithText("输入新规则").assertExists()
        // The dialog's text field is focused as soon as it opens, so keys go straight into it.
        compose.onNode(hasSetTextAction()).assertIsFocused()
    }
}
