/*
 * Reads the playback checkpoint stored under an account key and the descriptor's content key,
 * possibly null.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.PlaybackCheckpoint
import com.example.bilitv.core.model.PlaybackDescriptor

internal suspend fun PlayerViewModel.loadPlaybackCheckpoint(
    accountKey: String,
    descriptor: PlaybackDescriptor
): PlaybackCheckpoint? = checkpointRepository.get(accountKey, descriptor.contentKey)
