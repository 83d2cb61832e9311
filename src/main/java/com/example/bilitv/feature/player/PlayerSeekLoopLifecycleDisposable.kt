/*
 * Effect cleanup that, when disposed, unregisters the lifecycle observer from its owner and then
 * stops the continuous seek loop.
 */
package com.example.bilitv.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class PlayerSeekLoopLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val seekHoldLoop: ContinuousSeekLoop,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        seekHoldLoop.stop()
    }
}
