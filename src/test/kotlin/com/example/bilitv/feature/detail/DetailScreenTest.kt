/*
 * Runs the whole app from MainActivity against a stub server that the companion starts once for
 * the class. Tests move focus and send DPAD and BACK keys as a remote would, then wait up to 15
 * seconds for text or focus to appear. openTheTomatoDetail is the shared path from the home feed
 * into one video's detail. From there, the tests check coin giving after a QR login, returning
 * from the player, opening an author's space from an inline comment, and the sidebar keeping
 * focus.
 */
package com.example.bilitv.feature.detail

import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.platform.app.InstrumentationRegistry
import com.example.bilitv.MainActivity
import com.example.bilitv.stub.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The detail page as the app opens it from the home feed, against the server stand-in, with the
 * window out of touch mode as on a TV, so focus moves as the remote moves it.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DetailScreenTest {
    /**
     * Order 0 runs before the compose rule launches the activity, so touch mode is already off
     * when the first screen draws.
     */
    @get:Rule(order = 0)
    val remote = object : ExternalResource() {
        override fun before() = InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = waitFor(hasText(text, substring = true))

    /**
     * waitUntil fails after 15 seconds if no node matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Key input sent to the root reaches whichever node holds focus.
     */
    private fun press(key: Key) = compose.onRoot().performKeyInput { pressKey(key) }

    /**
     * BACK goes through the activity's own dispatchKeyEvent, as a down and up pair on the UI
     * thread, rather than through Compose key input.
     */
    private fun pressBack() = compose.runOnUiThread {
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** CENTER on a focused card of the home feed's 美食 list. */
    private fun openTheTomatoDetail() {
        waitForText("美食")
        compose.onNodeWithText("美食").performClick()
        waitForText("十分钟学会番茄炒蛋")
        compose.onNodeWithText("十分钟学会番茄炒蛋", substring = true).requestFocus()
        press(Key.DirectionCenter)
    }

    @Test
    fun theCoinDialogSendsTheChosenCoins() {
        // The login entry may be shown as an icon with a content description or as text, so either
        // match is accepted and the first one is clicked.
        compose.onAllNodes(hasContentDescription("登录") or hasText("登录")).onFirst().performClick()
        // Server threads write stub.state, so reading the QR keys is synchronized on it; once a
        // key exists, the app has asked for a QR code.
        compose.waitUntil(15_000) { synchronized(stub.state) { stub.state.qrKeys.isNotEmpty() } }
        stub.confirmQr()
        openTheTomatoDetail()
        // The coin label shows up only after login and the detail have both loaded, starting at
        // zero coins given.
        waitForText("投币 · 已投0")

        compose.onNodeWithText("投币 · 已投0").performClick()
        compose.onNodeWithText("投 1 枚").performClick()

        // Choosing one coin updates the label to one coin given.
        waitForText("投币 · 已投1")
    }

    @Test
    fun aCardOpensItsDetailOnPlayAndThePlayerReturnsThere() {
        openTheTomatoDetail()

        // Entering the detail puts focus on the play button.
        waitFor(hasText("播放") and isFocused())
        press(Key.DirectionCenter)
        // 快退 appears with the player's controls, so playback has started.
        waitFor(hasText("快退"))
        // BACK hides the controls, then asks once more before leaving playback.
        repeat(2) { if (compose.onAllNodes(hasText("再按一次返回键退出播放")).fetchSemanticsNodes().isEmpty()) press(Key.Back) }
        // This last BACK leaves playback once the confirmation prompt is showing.
        press(Key.Back)

        // Focus comes back to the detail's play button.
        waitFor(hasText("播放") and isFocused())
    }

    @Test
    fun anInlineCommentsAuthorOpensTheirSpaceAndBackFocusesTheScrolledDetail() {
        openTheTomatoDetail()
        waitFor(hasText("播放") and isFocused())
        // CENTER on the inline comments entry expands it.
        compose.onNodeWithText("视频评论 · 展开").performScrollTo().requestFocus()
        press(Key.DirectionCenter)
        // The first node that can scroll to an index is the detail's list.
        val detailList = compose.onAllNodes(hasScrollToIndexAction()).onFirst()
        detailList.performScrollToNode(hasText("当前列表", substring = true))
        waitForText("UP 空间")
        // The matcher needs both texts, so it finds the author row of the comment by 夜猫子, not
        // another mention of the name.
        val secondAuthor = hasText("夜猫子", substring = true) and hasText("UP 空间", substring = true)
        detailList.performScrollToNode(secondAuthor)

        // The second comment's author row: its card, DOWN into the row, CENTER opens the space.
        compose.onNode(secondAuthor).onParent().requestFocus()
        press(Key.DirectionDown)
        // DOWN from the comment card must land on the author row itself.
        compose.onNode(secondAuthor).assertIsFocused()
        press(Key.DirectionCenter)
        // The space page of UID 30004 has opened.
        waitForText("UID 30004")
        pressBack()

        // Back from the space restores focus to the play button even though the detail was
        // scrolled down.
        waitFor(hasText("播放") and isFocused())
    }

    @Test
    fun aPageOpenedFromTheSidebarLeavesTheFocusThere() {
        waitFor(isFocused())
        // The sidebar entry 影视 is focused directly, then opened with CENTER.
        compose.onNode(hasContentDescription("影视")).requestFocus()
        press(Key.DirectionCenter)
        waitForText("放学后的乐队")
        compose.waitForIdle()

        // After the page has loaded and gone idle, focus is still on the sidebar entry that opened
        // it.
        compose.onNode(isFocused()).assert(hasContentDescription("影视"))
    }

    companion object {
        /**
         * One server is shared by all tests of the class.
         */
        private lateinit var stub: StubServer

        // Up before the application starts, which asks for the device cookies at once.
        @BeforeClass
        @JvmStatic
        fun startServer() {
            javax.net.ssl.SSLContext.getDefault().createSSLEngine()
            // Started in @BeforeClass so the server is already up when the activity starts.
            stub = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = stub.stop()
    }
}
