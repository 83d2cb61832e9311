package com.example.bilitv.feature.detail

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.flow.first

// Suspends until a requester has been registered for the target episode.
internal suspend fun awaitFocusRequester(
    requesters: SnapshotStateMap<Long, FocusRequester>,
    target: Long,
): FocusRequester? = snapshotFlow { requesters[target] }
    .first { it != null }
