/*
 * Builds PlaybackDiagnostics from player events and replaces the whole value on each change, so a
 * returned snapshot never changes afterwards. Buffering time is measured with the injected clock
 * between a start call and the matching end call.
 */
package com.example.bilitv.core.player

class PlaybackDiagnosticsAccumulator(
    private val elapsedRealtimeMs: () -> Long,
) {
    private var value = PlaybackDiagnostics()
    /**
     * Non-null exactly while a buffering span is open; that span's time joins the total only when
     * it ends.
     */
    private var bufferingStartedAtMs: Long? = null

    fun snapshot(): PlaybackDiagnostics = value

    fun setBuffering(buffering: Boolean): PlaybackDiagnostics {
        val now = elapsedRealtimeMs()
        when {
            // A repeated true while a span is already open does nothing, so one stall counts once.
            buffering && bufferingStartedAtMs == null -> {
                bufferingStartedAtMs = now
                value = value.copy(
                    bufferingEvents = value.bufferingEvents + 1,
                    isBuffering = true,
                )
            }

            !buffering && bufferingStartedAtMs != null -> {
                val startedAt = bufferingStartedAtMs
                bufferingStartedAtMs = null
                value = value.copy(
                    bufferingDurationMs = value.bufferingDurationMs +
                        (startedAt?.let { (now - it).coerceAtLeast(0L) } ?: 0L),
                    isBuffering = false,
                )
            }
        }
        return value
    }

    fun addDroppedVideoFrames(count: Int): PlaybackDiagnostics =
        if (count > 0) {
            value = value.copy(droppedVideoFrames = value.droppedVideoFrames + count)
            value
        } else {
            value
        }

    fun reset(): PlaybackDiagnostics {
        // Dropping the start time discards any open span, so its time is never counted.
        bufferingStartedAtMs = null
        value = PlaybackDiagnostics()
        return value
    }
}
