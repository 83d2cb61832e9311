/*
 * Drives the full app under Robolectric in a 960×540 dp landscape television configuration and
 * checks shell navigation by the text each page shows. One StubServer is started for the whole
 * class before the application launches, so its state carries over from one test here to the next.
 * The helpers wait for text, click sidebar entries and send back key presses. The tests chain
 * these to walk every sidebar page, go back, open a card, log in by QR and leave the app.
 */
package com.example.bilitv

import android.view.KeyEvent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.bilitv.stub.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The whole app as it starts: BiliTvApplication with its Hilt graph, MainActivity and the shell,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AppShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 15 seconds for any node whose text contains the string; on timeout waitUntil
     * throws and the test fails.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches a node by content description or by text and clicks the first match, so a label that
     * also appears elsewhere resolves to whichever node comes first in the semantics tree.
     */
    private fun sidebar(label: String) =
        compose.onAllNodes(hasContentDescription(label) or hasText(label)).onFirst().performClick()

    /**
     * Sends a whole press, key down and then key up, on the UI thread, so handling that reacts to
     * either half is reached.
     */
    private fun pressBack() = compose.runOnUiThread {
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun startShowsTheHomeFeedAndTheSidebarOpensEachPageAndReselectRefreshes() {
        waitForText("写给新手的 Git 教程")

        for ((item, shown) in listOf(
            "影视" to "放学后的乐队", "直播" to "今晚通关像素城堡", "动态" to "登录后查看关注视频动态",
            "我的" to "请先登录查看内容", "搜索" to "番茄炒蛋的火候", "设置" to "点击卡片", "首页" to "写给新手的 Git 教程",
        )) {
            sidebar(item)
            waitForText(shown)
        }
        // The loop ended on the home page, so choosing it again is a reselect. Raising this
        // video's view count to 770_000 lets the refreshed feed show 77万 in place of the old
        // count. The write holds the lock on stub.state, as the qrKeys read in the login test
        // does.
        synchronized(stub.state) { stub.state.video(100033)!!.view = 770_000 }
        sidebar("首页")

        waitForText("77万")
    }

    @Test
    fun aTopLevelPageGoesBackHomeAndTheCardOpenModeSendsCardsToThePlayer() {
        sidebar("直播")
        waitForText("今晚通关像素城堡")
        pressBack()
        waitForText("写给新手的 Git 教程")

        sidebar("设置")
        waitForText("点击卡片")
        compose.onNodeWithText("点击卡片").performClick()
        waitForText("直接播放")
        sidebar("首页")
        waitForText("写给新手的 Git 教程")
        compose.onNodeWithText("写给新手的 Git 教程", substring = true).performClick()

        waitForText("快退")
    }

    @Test
    fun loginReturnsToThePageItWasOpenedFromAndANewStartKeepsTheAccount() {
        sidebar("直播")
        waitForText("今晚通关像素城堡")
        sidebar("登录")
        // confirmQr is called without a key here, so the test first waits until the app's QR
        // request has left a key in the stub state.
        compose.waitUntil(15_000) { synchronized(stub.state) { stub.state.qrKeys.isNotEmpty() } }

        stub.confirmQr()

        waitForText("今晚通关像素城堡")
        // A second start of the activity shows the account as well (the first keeps showing it).
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasContentDescription("电视机前的观众")).fetchSemanticsNodes().size == 2
            }
        }
    }

    @Test
    fun backTwiceOnTheStartPageLeavesTheApp() {
        waitForText("写给新手的 Git 教程")

        // The first back on the start page must not finish the activity; only the second one does.
        pressBack()
        compose.waitForIdle()
        assertFalse(compose.activity.isFinishing)
        pressBack()
        compose.waitForIdle()

        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun homeChosenInTheSidebarIsTheStartPageAgain() {
        sidebar("直播")
        waitForText("今晚通关像素城堡")
        sidebar("首页")
        waitForText("写给新手的 Git 教程")

        // Home reached again from the sidebar counts as the start page, so the same two presses
        // leave the app.
        pressBack()
        compose.waitForIdle()
        pressBack()
        compose.waitForIdle()

        assertTrue(compose.activity.isFinishing)
    }

    companion object {
        private lateinit var stub: StubServer

        // Up before the application starts, which asks for the device cookies at once.
        @BeforeClass
        @JvmStatic
        fun startServer() {
            javax.net.ssl.SSLContext.getDefault().createSSLEngine()
            stub = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = stub.stop()
    }
}
