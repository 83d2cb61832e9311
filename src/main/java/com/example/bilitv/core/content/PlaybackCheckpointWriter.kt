/*
 * Non-suspending entry point that takes one playback checkpoint through enqueue.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.PlaybackCheckpoint

interface PlaybackCheckpointWriter {
    fun enqueue(checkpoint: PlaybackCheckpoint)
}
