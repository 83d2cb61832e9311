package com.example.bilitv.feature.player

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.content.PlaybackCheckpointRepository
import com.example.bilitv.core.content.PlaybackCheckpointWriter
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.PlaybackCheckpoint
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.player.PlaybackSession
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PlayerViewModel @Inject constructor(
    private val checkpointRepository: PlaybackCheckpointRepository,
    private val checkpointWriter: PlaybackCheckpointWriter,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PlayerUiState())
    val controller = PlaybackSession(context.applicationContext, viewModelScope)
    private var currentContentKey = ""
    private var checkpointAccountKey = ""
    private var currentDurationMs = 0L
    private var currentSeasonId = 0L
    private var sourceGeneration = 0L
    private var checkpointJob: Job? = null
    private var controlsHideJob: Job? = null
    private var danmakuJob: Job? = null
    private var playbackClockJob: Job? = null

    // Saves a checkpoint every five seconds until the job is cancelled.
    private fun startCheckpointLoop() {
        // Cancels any earlier loop so only one saves at a time.
        checkpointJob?.cancel()
        checkpointJob = viewModelScope.launch {
            while (true) {
                delay(5000L)
                saveCheckpoint()
            }
        }
    }

    private suspend fun saveCheckpoint(completed: Boolean = false) {
        val checkpoint = checkpointSnapshot(completed) ?: return
        // The generation is read here, before the repository call suspends.
        persistCheckpoint(checkpoint, sourceGeneration)
    }

    private suspend fun persistCheckpoint(checkpoint: PlaybackCheckpoint, generation: Long) {
        try {
            checkpointRepository.save(checkpoint)
            // Compares the generation captured before the save suspended, so a save that finishes
            // after the source changes leaves the new source's message alone.
            if (generation == sourceGeneration) {
                _uiState.update { state -> state.copy(message = null) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (generation == sourceGeneration) {
                _uiState.update { state -> state.copy(message = "观看位置保存失败，播放可继续") }
            }
        }
    }

    private fun enqueueCheckpointSave() {
        // Does nothing when no snapshot can be taken.
        checkpointSnapshot()?.let(checkpointWriter::enqueue)
    }

    private fun checkpointSnapshot(completed: Boolean = false): PlaybackCheckpoint? {
        if (currentContentKey.isBlank()) return null
        val state = _uiState.value.playbackState
        // Ended counts only for a completed save. Otherwise nothing is saved before playback is
        // ready or after it ends.
        val hasPlayableState = state is PlaybackState.Ready || state is PlaybackState.Buffering ||
            (completed && state is PlaybackState.Ended)
        if (!hasPlayableState) return null
        // Prefers the stored duration, then the state's. For example, stored 0 and Ready 120000
        // gives 120000. With neither, it is 0.
        val duration = currentDurationMs.takeIf { it > 0 }
            ?: (state as? PlaybackState.Ready)?.durationMs
            ?: (state as? PlaybackState.Ended)?.durationMs
            ?: 0L
        return PlaybackCheckpoint(
            contentKey = currentContentKey,
            positionMs = if (completed) 0L else controller.currentPosition(),
            durationMs = duration,
            updatedAt = System.currentTimeMillis(),
            completed = completed,
            resource = "local",
            episodeKey = currentContentKey,
            accountKey = checkpointAccountKey,
            seasonId = currentSeasonId.takeIf { it > 0 },
        )
    }

    override fun onCleared() {
        super.onCleared()
        controlsHideJob?.cancel()
        checkpointJob?.cancel()
        danmakuJob?.cancel()
        playbackClockJob?.cancel()
        controller.release()
    }

    private data class QualitySourceRecovery(
        val descriptor: PlaybackDescriptor,
        val accountKey: String,
        val quality: Int,
        val codecPreference: String,
        val positionMs: Long,
        val playWhenReady: Boolean,
        val audioPreference: AudioTrackPreference,
        val sourceLabel: String,
    )

}
