package com.example.bilitv.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.player.PlaybackSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlayerViewModel : ViewModel() {
    private val _uiState: MutableStateFlow<PlayerUiState>
    val controller: PlaybackSession
    private var currentDescriptor: PlaybackDescriptor? = null
    private var currentSourceCodecPreference: String? = null
    private var checkpointAccountKey: String? = null
    private var currentContentKey: String = ""
    private var requestedQualityQn: Int? = null
    private var defaultQn: Int
    private var lastKnownPlaying: Boolean = false
    private var sourceJob: Job? = null
    private var sourceGeneration: Long = 0L
    private var decoderFallbackAttempted: Boolean = false
    private var addressRefreshAttempted: Boolean = false

    private fun refreshExpiredPlaybackAddress() {
        // Each address refresh runs at most once, until something resets the flag, and never
        // without a loaded descriptor and a non-blank content key.
        if (addressRefreshAttempted || currentDescriptor == null || currentContentKey.isBlank()) return
        addressRefreshAttempted = true
        // Position and play state are read before the source change begins, so recovery resumes
        // where the failing source stopped. A negative position is clamped to 0.
        val recoveryPosition = controller.currentPosition().coerceAtLeast(0L)
        val recoveryShouldPlay = lastKnownPlaying
        val selectedQuality = requestedQualityQn ?: defaultQn
        // The generation taken here lets the catch block tell whether a newer source change has
        // since replaced this one.
        val generation = beginSourceChange(preserveSubtitleSelection = true)
        _uiState.value = _uiState.value.copy(
            playbackState = PlaybackState.Resolving(currentContentKey),
            errorMessage = "播放地址失效，正在重新获取地址",
        )
        sourceJob = viewModelScope.launch {
            try {
                preparePlayback(
                    selectedQuality = selectedQuality,
                    resumePositionMs = recoveryPosition,
                    generation = generation,
                    shouldResume = recoveryShouldPlay,
                    fromAddressRefresh = true,
                )
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so a superseded or cleared job is not reported as a
                // refresh failure.
                throw cause
            } catch (_: Exception) {
                // A newer source change has taken over; leave its state alone.
                if (generation != sourceGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Error("SourceRefreshFailed", false),
                    errorMessage = "播放地址刷新失败，请手动重试",
                )
            }
        }
    }

    private fun fallbackFromUnsupportedDecoder() {
        if (decoderFallbackAttempted) return
        val descriptor = currentDescriptor ?: return
        val fallback = controller.alternativeCodecPreference(
            descriptor = descriptor,
            actualVideoTrackId = _uiState.value.actualVideoTrackId,
            codecPreference = _uiState.value.codecPreference,
        ) ?: return
        // The attempt is only used up once an alternative codec exists, so a descriptor with no
        // alternative leaves fallback available.
        decoderFallbackAttempted = true
        val startMs = controller.currentPosition().coerceAtLeast(0L)
        val shouldResume = lastKnownPlaying
        val generation = beginSourceChange(preserveSubtitleSelection = true)
        _uiState.value = _uiState.value.copy(
            playbackState = PlaybackState.Resolving(currentContentKey),
            errorMessage = "当前编码器无法解码，正在尝试 $fallback",
        )
        sourceJob = viewModelScope.launch {
            try {
                // The quality actually playing comes before the requested one, so only the codec
                // changes, not the resolution.
                preparePlayback(
                    selectedQuality = _uiState.value.actualVideoTrackId ?: requestedQualityQn ?: defaultQn,
                    resumePositionMs = startMs,
                    generation = generation,
                    shouldResume = shouldResume,
                    codecPreference = fallback,
                    decoderFallback = true,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // A newer source change has taken over; leave its state alone.
                if (generation != sourceGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Error("DecoderFallbackFailed", false),
                    errorMessage = "兼容编码切换失败，请降低清晰度或返回重试",
                )
            }
        }
    }

    private fun handleEnded() {
        val currentState = _uiState.value
        // With 3 items at index 2, 2 < 2 is false. An empty queue (0 < -1) never has a next item.
        val hasNext = currentState.queueIndex < currentState.queueSize - 1
        when (currentState.playMode) {
            PlayMode.LOOP_SINGLE -> replay()
            PlayMode.LOOP_LIST -> {
                if (hasNext) {
                    playQueueItem(currentState.queueIndex + 1)
                } else if (currentState.queueSize == 1) {
                    // A one-item queue restarts its current source instead of going through
                    // playQueueItem(0).
                    replay()
                } else {
                    playQueueItem(0)
                }
            }
            PlayMode.SEQUENCE -> {
                if (hasNext) {
                    playQueueItem(currentState.queueIndex + 1)
                    // Returning here skips the end-of-playback check while the queue still has
                    // items.
                    return
                }
                if (
                    shouldRunPlaybackEndAction(
                        playMode = currentState.playMode,
                        queueIndex = currentState.queueIndex,
                        queueSize = currentState.queueSize,
                    )
                ) {
                    // The finished flag is set only when shouldRunPlaybackEndAction allows it for
                    // this mode and position.
                    _uiState.update { it.copy(isPlaybackFinished = true) }
                }
            }
        }
    }

    private fun replay() {
        clearPendingSeek()
        lastKnownPlaying = true
        _uiState.update { it.copy(isPlaybackFinished = false) }
        // Without a descriptor the seek and flags above are still reset, but no source change
        // starts.
        val descriptor = currentDescriptor ?: return
        val generation = beginSourceChange(preserveSubtitleSelection = true)
        sourceJob = viewModelScope.launch {
            try {
                // Restart the current source from the beginning.
                applyPlaybackDescriptor(
                    descriptor,
                    requestedQualityQn ?: defaultQn,
                    currentSourceCodecPreference,
                    0L,
                    true,
                    checkpointAccountKey,
                    generation = generation,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // A newer source change has taken over; leave its state alone.
                if (generation != sourceGeneration) return@launch
                _uiState.update {
                    it.copy(
                        playbackState = PlaybackState.Error("ReplayFailed", true),
                        errorMessage = "重新播放失败，请手动重试",
                    )
                }
            }
        }
    }

}
