package com.example.bilitv.feature.detail

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.flow.first

// Suspends until a focus requester has been registered for the saved related item.
internal suspend fun awaitRequester(
    relatedFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    savedRelated: String,
): FocusRequester? {
  // first waits for a non-null entry, re-checked on each map change, so the result is never null;
  // cancelling the caller ends the wait.
  return snapshotFlow { relatedFocusRequesters[savedRelated] }.first { it != null }
}
