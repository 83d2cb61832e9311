/*
 * Saves playback checkpoints in the background so callers never wait: enqueue launches a coroutine
 * on the injected process scope and returns at once. A single shared mutex lets only one
 * repository save run at a time across all launched jobs. Failures never reach the caller.
 */
package com.example.bilitv.core.content.impl

import android.util.Log

import com.example.bilitv.core.content.PlaybackCheckpointRepository
import com.example.bilitv.core.content.PlaybackCheckpointWriter
import com.example.bilitv.core.model.PlaybackCheckpoint

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ProcessPlaybackCheckpointWriter @Inject constructor(
    private val repository: PlaybackCheckpointRepository,
    private val processScope: CoroutineScope,
) : PlaybackCheckpointWriter {
    private val writeMutex = Mutex()

    override fun enqueue(checkpoint: PlaybackCheckpoint) {
        processScope.launch {
            try {
                writeMutex.withLock {
                    repository.save(checkpoint)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w(TAG, "Unable to persist playback checkpoint", error)
            }
        }
    }

    private companion object {
        const val TAG = "PlaybackCheckpoint"
    }
}
