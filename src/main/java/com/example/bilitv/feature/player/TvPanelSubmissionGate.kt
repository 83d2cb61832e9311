/*
 * Blocks begin() from when it succeeds until the next observe(), and also while observe() last
 * reported work in progress.
 */
package com.example.bilitv.feature.player

class TvPanelSubmissionGate {
    private var busy = false
    private var awaitingObservation = false
    val blocked: Boolean get() = busy || awaitingObservation
    fun observe(inProgress: Boolean) { busy = inProgress; awaitingObservation = false }
    fun begin(): Boolean = if (blocked) false else { awaitingObservation = true; true }
}
