/*
 * Keeps a key-to-FocusRequester entry in the shared map for as long as the calling composable
 * stays composed. It registers again whenever the map, the key or the requester changes.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

@Composable
private fun FocusRequesterEffect(
    focusRequesters: SnapshotStateMap<String, FocusRequester>,
    itemKey: String,
    requester: FocusRequester
) {
    DisposableEffect(focusRequesters, itemKey, requester) {
        // This overwrites any earlier requester stored under the same key.
        focusRequesters[itemKey] = requester
        onDispose {
            // Only unregister if no newer requester has taken this key
            if (focusRequesters[itemKey] == requester) {
                focusRequesters.remove(itemKey)
            }
        }
    }
}
