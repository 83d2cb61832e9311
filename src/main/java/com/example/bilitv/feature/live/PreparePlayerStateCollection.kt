/*
 * Collects the session's playback states into a PreparePlayerStateCollector, handing over the
 * shared flags and rollback data of one load attempt; it suspends for as long as collection runs.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.player.PlaybackSession
import kotlin.jvm.internal.Ref

internal suspend fun preparePlayerStateCollection(viewModel: LivePlayerViewModel, player: PlaybackSession, terminalFailure: Ref.BooleanRef, renderedReady: Ref.BooleanRef, streamUrl: String, desiredState: LivePlayerUiState, loadGeneration: Long, rollbackSnapshotExists: Boolean, rollbackSnapshot: LivePlayerViewModel.WorkingStream?) {
    player.state.collect(PreparePlayerStateCollector(viewModel, player, terminalFailure, renderedReady, streamUrl, desiredState, loadGeneration, rollbackSnapshotExists, rollbackSnapshot))
}
