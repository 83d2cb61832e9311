/*
 * Tears down the player screen when its DisposableEffect leaves composition: it removes the
 * lifecycle observer, detaches the window focus listener, clears consumedKeys so no stale key-up
 * is swallowed later, and then dispatches Pause.
 */
package com.example.bilitv.feature.live

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LivePlayerScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val rootView: View,
    private val windowListener: ViewTreeObserver.OnWindowFocusChangeListener,
    private val consumedKeys: MutableSet<Int>,
    private val viewModel: LivePlayerViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The listener is removed only while the view tree observer is alive, because
        // ViewTreeObserver throws when a dead one is used.
        if (rootView.viewTreeObserver.isAlive) {
            rootView.viewTreeObserver.removeOnWindowFocusChangeListener(windowListener)
        }
        consumedKeys.clear()
        viewModel.dispatch(LivePlayerAction.Pause)
    }
}
