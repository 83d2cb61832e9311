/*
 * Effect cleanup that stops the continuous seek loop when its effect is disposed.
 */
package com.example.bilitv.feature.player

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerSeekLoopDisposable(
    private val seekHoldLoop: ContinuousSeekLoop,
) : DisposableEffectResult {
    override fun dispose() {
        seekHoldLoop.stop()
    }
}
