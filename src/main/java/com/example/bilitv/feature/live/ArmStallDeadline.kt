package com.example.bilitv.feature.live

import com.example.bilitv.core.player.PlaybackSession
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

// Fails the preparation if the same session is still loading once the deadline passes.
internal suspend fun armStallDeadline(
    model: LivePlayerViewModel,
    session: PlaybackSession,
    failed: Ref.BooleanRef,
    generation: Long,
    ready: Ref.BooleanRef,
    rollback: LivePlayerViewModel.WorkingStream?,
    restoring: Boolean,
) {
    // Deadline is 15 seconds after arming, measured from when this coroutine starts.
    delay(15_000L)
    // Identity check skips sessions replaced by a newer one; loading still true means preparation
    // never finished.
    if (model.player === session && model._uiState.value.loading) {
        model.preparationFailed(
            failed, session, generation, ready, rollback,
            restoring, "STREAM_PREPARE_TIMEOUT",
        )
    }
}
