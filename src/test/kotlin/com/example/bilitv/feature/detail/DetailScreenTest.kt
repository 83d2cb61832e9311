package com.example.bilitv.feature.detail

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import com.example.bilitv.MainActivity
import com.example.bilitv.stub.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The detail page as the app opens it from the home feed, logged in, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DetailScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theCoinDialogSendsTheChosenCoins() {
        compose.onAllNodes(hasContentDescription("登录") or hasText("登录")).onFirst().performClick()
        compose.waitUntil(15_000) { synchronized(stub.state) { stub.state.qrKeys.isNotEmpty() } }
        stub.confirmQr()
        waitForText("写给新手的 Git 教程")
        compose.onNodeWithText("写给新手的 Git 教程", substring = true).performClick()
        waitForText("投币 · 已投0")

        compose.onNodeWithText("投币 · 已投0").performClick()
        compose.onNodeWithText("投 1 枚").performClick()

        waitForText("投币 · 已投1")
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun anInlineCommentsAuthorOpensTheirSpace() {
        compose.onNodeWithText("美食").performClick()
        waitForText("十分钟学会番茄炒蛋")
        compose.onNodeWithText("十分钟学会番茄炒蛋", substring = true).performClick()
        waitForText("视频评论 · 展开")
        compose.onNodeWithText("视频评论 · 展开").performScrollTo().performClick()
        val detailList = compose.onAllNodes(hasScrollToIndexAction()).onFirst()
        detailList.performScrollToNode(hasText("当前列表", substring = true))
        waitForText("UP 空间")
        detailList.performScrollToNode(hasText("UP 空间", substring = true))

        // With the remote: RIGHT leaves the sidebar, DOWN on the comment card enters its author row, CENTER opens the space.
        val author = compose.onAllNodes(hasText("UP 空间", substring = true)).onFirst()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        author.onParent().requestFocus()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        author.assertIsFocused()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }

        waitForText("骑车看城市")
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
