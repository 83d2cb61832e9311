/*
 * Pairs a saved playback checkpoint with its video card and the destination for resuming it.
 */
package com.example.bilitv.feature.home

import com.example.bilitv.core.model.PlaybackCheckpoint
import com.example.bilitv.core.model.VideoCard

data class ContinueWatchingItem(
    val checkpoint: PlaybackCheckpoint,
    val target: ContinueWatchingTarget,
    val video: VideoCard,
)
