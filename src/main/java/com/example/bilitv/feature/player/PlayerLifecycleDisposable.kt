/*
 * Effect cleanup that, when disposed, first detaches the lifecycle observer from its owner and
 * then pauses the player by dispatching Pause to the view model.
 */
package com.example.bilitv.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class PlayerLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: PlayerViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.dispatch(PlayerAction.Pause)
    }
}
