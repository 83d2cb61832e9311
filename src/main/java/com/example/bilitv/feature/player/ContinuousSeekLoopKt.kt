/*
 * Maps D-pad left and right key codes to seek directions and forwards key events to a
 * ContinuousSeekLoop. Any other key code stops the loop and defers to onFallback.
 */
@file:JvmName("ContinuousSeekLoopKt")

package com.example.bilitv.feature.player

internal fun dispatchContinuousSeekKeyDown(
    loop: ContinuousSeekLoop,
    keyCode: Int,
    repeatCount: Int,
    enabled: Boolean,
    target: Boolean,
    onFallback: () -> Boolean
): Boolean {
    val direction = when (keyCode) {
        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> SeekDirection.BACKWARD
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> SeekDirection.FORWARD
        else -> null
    } ?: run {
        loop.stop()
        return onFallback()
    }
    // onFallback runs only when the loop does not consume the key-down.
    return if (loop.onKeyDown(direction, repeatCount, enabled, target)) true else onFallback()
}

internal fun releaseContinuousSeekKeyUp(loop: ContinuousSeekLoop, keyCode: Int) {
    when (keyCode) {
        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> loop.onKeyUp(SeekDirection.BACKWARD)
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> loop.onKeyUp(SeekDirection.FORWARD)
    }
}
