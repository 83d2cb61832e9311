/*
 * Turns a held direction key into repeated onSeek calls. The first key-down launches a coroutine
 * that seeks after initialDelayMs and then every repeatIntervalMs. A key-up or an expired lease
 * ends the hold with onRelease, while stop ends it with onCancel.
 */
package com.example.bilitv.feature.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ContinuousSeekLoop(
    private val scope: CoroutineScope,
    private val onSeek: (SeekDirection) -> Unit,
    private val initialDelayMs: Long = 250L,
    private val repeatIntervalMs: Long = 400L,
    private val inputLeaseMs: Long = 1500L,
    private val onPress: ((SeekDirection) -> Unit)? = null,
    private val onRelease: () -> Unit = {},
    private val onCancel: () -> Unit = {}
) {
    private var job: Job? = null
    private var inputLease: Job? = null
    private var heldDirection: SeekDirection? = null

    val isRunning: Boolean
        get() = job?.isActive == true

    fun onKeyDown(direction: SeekDirection, repeatCount: Int, enabled: Boolean, target: Boolean): Boolean {
        if (!target) {
            stop()
            return false
        }
        if (!enabled) {
            stop()
            // When seeking is disabled, repeats are still reported as consumed so they do not fall
            // through.
            return repeatCount > 0
        }
        // A repeat in a different direction from the held one is swallowed without restarting the
        // loop.
        if (repeatCount > 0 && heldDirection != direction) return true
        if (heldDirection != direction) {
            stop()
            heldDirection = direction
            onPress?.invoke(direction)
            startLoop(direction)
        }
        // Each key-down renews a lease; if no release arrives before it expires, the seek is committed.
        inputLease?.cancel()
        inputLease = scope.launch {
            delay(inputLeaseMs)
            finish(commit = true)
        }
        // Returns true (consumed) when a press callback exists or the event is a repeat, so a
        // fresh press without onPress returns false.
        return onPress != null || repeatCount > 0
    }

    fun onKeyUp(direction: SeekDirection) {
        if (heldDirection == direction) finish(commit = true)
    }

    fun stop() {
        finish(commit = false)
    }

    private fun finish(commit: Boolean) {
        val wasActive = heldDirection != null
        job?.cancel()
        job = null
        inputLease?.cancel()
        inputLease = null
        heldDirection = null
        // This guard keeps onRelease or onCancel from firing twice, for example on a key-up after
        // the lease has expired.
        if (!wasActive) return
        if (commit) onRelease() else onCancel()
    }

    private fun startLoop(direction: SeekDirection) {
        job = scope.launch {
            delay(initialDelayMs)
            while (isActive) {
                onSeek(direction)
                delay(repeatIntervalMs)
            }
        }
    }
}
