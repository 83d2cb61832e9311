package com.example.bilitv.feature.detail

import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performKeyInput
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

/** Focus as a TV's remote moves it through the shell and the detail page: the window out of touch mode. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DetailFocusTest {
    @get:Rule(order = 0)
    val remote = object : ExternalResource() {
        override fun before() = InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun press(key: Key) = compose.onRoot().performKeyInput { pressKey(key) }

    private fun pressBack() = compose.runOnUiThread {
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** CENTER on a focused card of the home feed's 美食 list. */
    private fun openTheTomatoDetail() {
        compose.onNodeWithText("美食").performClick()
        waitFor(hasText("十分钟学会番茄炒蛋", substring = true))
        compose.onNodeWithText("十分钟学会番茄炒蛋", substring = true).requestFocus()
        press(Key.DirectionCenter)
    }

    @Test
    fun aCardOpensItsDetailOnPlayAndThePlayerReturnsThere() {
        openTheTomatoDetail()

        waitFor(hasText("播放") and isFocused())
        press(Key.DirectionCenter)
        waitFor(hasText("快退"))
        // BACK hides the controls, then asks once more before leaving playback.
        repeat(2) { if (compose.onAllNodes(hasText("再按一次返回键退出播放")).fetchSemanticsNodes().isEmpty()) press(Key.Back) }
        press(Key.Back)

        waitFor(hasText("播放") and isFocused())
    }

    @Test
    fun backFromACommentersSpaceFocusesTheScrolledDetail() {
        openTheTomatoDetail()
        waitFor(hasText("播放") and isFocused())
        compose.onNodeWithText("视频评论 · 展开").performScrollTo().requestFocus()
        press(Key.DirectionCenter)
        val detailList = compose.onAllNodes(hasScrollToIndexAction()).onFirst()
        detailList.performScrollToNode(hasText("当前列表", substring = true))
        waitFor(hasText("UP 空间", substring = true))
        val secondAuthor = hasText("夜猫子", substring = true) and hasText("UP 空间", substring = true)
        detailList.performScrollToNode(secondAuthor)

        // The second comment's author row: its card, DOWN into the row, CENTER opens the space.
        compose.onNode(secondAuthor).onParent().requestFocus()
        press(Key.DirectionDown)
        press(Key.DirectionCenter)
        waitFor(hasText("UP 主空间"))
        pressBack()

        waitFor(hasText("播放") and isFocused())
    }

    @Test
    fun aPageOpenedFromTheSidebarLeavesTheFocusThere() {
        waitFor(isFocused())
        compose.onNode(hasContentDescription("影视")).requestFocus()
        press(Key.DirectionCenter)
        waitFor(hasText("放学后的乐队", substring = true))
        compose.waitForIdle()

        compose.onNode(isFocused()).assert(hasContentDescription("影视"))
    }

    companion object {
        private lateinit var stub: StubServer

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
