// Host program for the start command. Robolectric stands in for the TV: the device and its Android
// framework. AppHost starts the site's server stand-in (stubs/server), launches MainActivity as a
// launcher would, prints what the screen shows, and then takes commands on standard input, one a
// line, as a remote control would give them:
//   show                 print the screen again
//   key NAME             press a remote key: UP, DOWN, LEFT, RIGHT, CENTER, BACK, MENU, or any
//                        KeyEvent name without KEYCODE_ (e.g. MEDIA_PLAY_PAUSE)
//   click TEXT           click the element showing TEXT (as a touch would)
//   type TEXT            type TEXT into the focused text field
//   wait SECONDS         let the app work (network replies, timers) for a while
//   phone scan|confirm   the viewer's phone scans, or scans and confirms, the login QR code
//   quit                 stop (end of input stops too)
// The screen is printed as its text elements, one a line, indented by depth; "*" marks the
// element that has focus. Each print also writes the screen as a picture, target/screen.png, drawn by
// Robolectric's native graphics.
package com.example.bilitv.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.example.bilitv.MainActivity
import com.example.bilitv.stub.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore().run(AppHostSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** One run of the app; a JUnit class only because Robolectric starts through its runner. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHostSession {
    /**
     * Windows as a TV's window manager makes them: every window, the activity's and each dialog's,
     * shows out of touch mode, and a window that wraps its content gets the size it asks for (not
     * the whole screen, on which a dialog with a text field measures itself again and again).
     */
    @get:Rule(order = 0)
    val tvWindows = object : ExternalResource() {
        override fun before() {
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        installDecoders()
        settle(3.0)
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "").trim()
            try {
                when (command) {
                    "" -> continue
                    "quit" -> break
                    "show" -> show()
                    "wait" -> { settle(argument.toDoubleOrNull() ?: 1.0); show() }
                    "key" -> { press(argument); settle(1.0); show() }
                    "click" -> { click(argument); settle(1.0); show() }
                    "type" -> { compose.onNode(isFocused() and hasSetTextAction()).performTextInput(argument); settle(1.0); show() }
                    "phone" -> { if (argument == "scan") server.scanQr() else server.confirmQr(); settle(3.0); show() }
                    else -> println("unknown command: $command")
                }
            } catch (error: Throwable) {
                if (error is AssertionError || error is IllegalStateException || error is IllegalArgumentException) {
                    println("! ${error.message?.lineSequence()?.firstOrNull()}")
                } else {
                    throw error
                }
            }
        }
    }

    /**
     * Clicks the first element showing or described by exactly [text] (the sidebar's icons are
     * described), else the first whose text contains it.
     */
    private fun click(text: String) {
        val exact = compose.onAllNodes(hasText(text) or hasContentDescription(text))
        val nodes = if (exact.fetchSemanticsNodes().isNotEmpty()) exact else compose.onAllNodesWithText(text, substring = true)
        nodes.onFirst().performClick()
    }

    private fun press(name: String) {
        val code = when (name.uppercase()) {
            "UP" -> KeyEvent.KEYCODE_DPAD_UP
            "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
            "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
            "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "CENTER", "OK", "ENTER" -> KeyEvent.KEYCODE_DPAD_CENTER
            else -> KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
        }
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "no key $name" }
        compose.runOnUiThread {
            val now = SystemClock.uptimeMillis()
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                // Through the top window's view root and its input stages, as a device's key goes: a
                // key that no view takes moves focus there.
                val event = KeyEvent(now, now, action, code, 0, 0, REMOTE, 0, 0, InputDevice.SOURCE_DPAD)
                shadowOf(event).setDevice(remote)
                windows().last().viewRootImpl.dispatchInputEvent(event)
            }
        }
    }

    /** The remote, a D-pad input device that the keys come from (text fields move focus only on its keys). */
    private val remote = InputDeviceBuilder.newBuilder().setId(REMOTE).setName("remote").setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()

    private fun windows() = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")

    /** Lets network replies, coroutines and the main looper run for about [seconds]. */
    private fun settle(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            // As a device's window manager does, the top window (a dialog, when one shows) has the
            // window focus and the others not; a view root drops keys without it.
            compose.runOnUiThread {
                val windows = windows()
                windows.forEach { if (it.hasWindowFocus() != (it === windows.last())) it.viewRootImpl.windowFocusChanged(it === windows.last()) }
            }
            // The device clock moves with the real one: the player's threads schedule by it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The composition's own clock (its delays and animations) moves with it too.
            compose.mainClock.advanceTimeBy(50)
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    private fun show() {
        println("---- ${compose.activity.title}")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it, 0) }
        System.out.flush()
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val focused = node.config.getOrNull(SemanticsProperties.Focused) == true
        val next = if (text != null || focused) {
            println("  ".repeat(depth) + (if (focused) "* " else "") + (text ?: "[focused]"))
            depth + 1
        } else {
            depth
        }
        node.children.forEach { print(it, next) }
    }

    companion object {
        private lateinit var server: StubServer
        private const val REMOTE = 1

        // The server is up before the application starts, which asks for the device cookies at once.
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Robolectric puts Conscrypt first among the security providers once a test starts; the
            // JDK's TLS, which the server stand-in serves with, has to set itself up before that.
            SSLContext.getDefault().createSSLEngine()
            server = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
