/*
 * Keeps the bound view's keep-screen-on flag set while playback is actively running, and gives
 * back the flag the view had before it was bound.
 */
package com.example.bilitv.core.player

import android.view.View
import androidx.media3.common.Player

class PlaybackScreenAwake {
    private var view: View? = null
    private var originalKeepScreenOn: Boolean = false
    private var active: Boolean = false

    fun bind(target: View) {
        if (view === target) {
            return
        }
        // The old view gets its own flag back before the switch; rebinding the same view is
        // skipped so the recorded flag is not overwritten with the forced value.
        view?.keepScreenOn = originalKeepScreenOn
        view = target
        originalKeepScreenOn = target.keepScreenOn
        target.keepScreenOn = originalKeepScreenOn || active
    }

    fun update(
        playWhenReady: Boolean,
        playbackState: Int,
        playbackSuppressed: Boolean,
        hasError: Boolean,
    ) {
        active = playWhenReady &&
            !playbackSuppressed &&
            !hasError &&
            (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING)
        view?.keepScreenOn = originalKeepScreenOn || active
    }

    fun clear() {
        active = false
        view?.keepScreenOn = originalKeepScreenOn
    }
}
