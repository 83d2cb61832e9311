package com.example.bilitv.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.QualityOption
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.player.PlaybackSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class PlayerViewModel(
    private val controller: PlaybackSession,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PlayerUiState())
    private var currentDescriptor: PlaybackDescriptor? = null
    private var requestedQualityQn: Int? = null
    private var audioTrackPreference: AudioTrackPreference? = null
    private var audioLevelingMode: AudioLevelingMode? = null
    private var currentSourceCodecPreference: String? = null
    private var currentSourceAudioPreference: AudioTrackPreference? = null
    private var qualitySourceRecovery: QualitySourceRecovery? = null
    private var recoveringQualitySource: Boolean = false
    private var recoveringSourceLabel: String = "清晰度"
    private var currentContentKey: String? = null
    private var checkpointAccountKey: String? = null
    private var currentCid: Long = 0
    // 缓存视频总时长。
    private var currentDurationMs: Long = 0
    private var resumedFromCheckpoint: Boolean = false

    private var sourceJob: Job? = null
    private var sourcePreparationDeadline: Job? = null
    private var sourceGeneration: Long = 0
    private var timedOutSourcePositionMs: Long? = null
    private var sourceHasBeenReady: Boolean = false
    private var waitingForRebuffer: Boolean = false
    private var awaitingNewMedia: Boolean = false

    private fun applyPlaybackDescriptor(
        descriptor: PlaybackDescriptor,
        quality: Int,
        codecPreference: String?,
        positionMs: Long,
        playWhenReady: Boolean,
        accountKey: String?,
        checkpointPositionMs: Long = 0L,
        generation: Long? = null,
    ) {
        // A newer source change can make this request stale, so a call whose generation differs
        // from sourceGeneration is dropped. A null generation always applies.
        if (generation != null && generation != sourceGeneration) return
        // A requested quality of 0 means automatic. It resolves to descriptor.selectedQuality, or
        // stays 0 if that is null. For example, 0 with selectedQuality 80 prepares at 80.
        val effectiveQuality = if (quality == 0) descriptor.selectedQuality ?: 0 else quality
        controller.setAudioTrackPreference(audioTrackPreference)
        controller.setAudioLevelingMode(audioLevelingMode)
        awaitingNewMedia = false
        // A fresh prepare is used when the UI is Idle or the controller is uninitialized.
        // Otherwise switchSource replaces the media on the existing player and takes the position
        // and play flag itself.
        if (_uiState.value.playbackState is PlaybackState.Idle || !controller.isInitialized()) {
            controller.prepare(descriptor, effectiveQuality, codecPreference)
            if (positionMs > 0) controller.seekTo(positionMs)
        } else {
            controller.switchSource(descriptor, positionMs, effectiveQuality, codecPreference, playWhenReady)
        }
        // Checked again after the controller call, so a superseded request never records its
        // descriptor or touches the UI state.
        if (generation != null && generation != sourceGeneration) return
        currentDescriptor = descriptor
        sourceHasBeenReady = false
        timedOutSourcePositionMs = null
        currentSourceCodecPreference = codecPreference
        currentSourceAudioPreference = audioTrackPreference
        // This stores the raw request (0 for automatic), not effectiveQuality.
        requestedQualityQn = quality
        currentContentKey = descriptor.contentKey
        checkpointAccountKey = accountKey
        currentDurationMs = descriptor.durationMs
        val selection = controller.getLastVideoTrackSelection()
        // 优先展示编码适配器最终选中的视频轨档位，没有选中轨时才回退到请求的档位。
        val actualQuality = selection.track?.id
        // The label comes from the selected track's qn description, or "档位 qn" when no option
        // matches. Without a selected track it uses the requested qn's description, and failing
        // that keeps the current label.
        val actualQualityLabel = actualQuality?.let { qn ->
            descriptor.qualities.firstOrNull { it.qn == qn }?.description ?: "档位 $qn"
        } ?: descriptor.qualities.firstOrNull { it.qn == quality }?.description ?: _uiState.value.quality
        _uiState.value = _uiState.value.copy(
            quality = actualQualityLabel,
            errorTitle = null,
            errorMessage = null,
            qualityFallbackReason = selection.fallbackReason,
            requestedQuality = actualQuality,
            currentVideoDecoder = null,
            currentVideoBitrate = null,
            currentVideo = selectedVideoTrackSummary(selection.track),
            qualities = if (descriptor.qualities.any { quality -> quality.qn == 0 }) descriptor.qualities else listOf(
                QualityOption(0, "自动", emptyList())
            ) + descriptor.qualities,
        )
        controller.setPlaybackSpeed(_uiState.value.speed)
        // A positive checkpoint seek runs after any positionMs seek, so the checkpoint position
        // wins.
        if (checkpointPositionMs > 0) controller.seekTo(checkpointPositionMs)
        // This is set on every applied source, whether or not a checkpoint seek happened.
        resumedFromCheckpoint = true
        if (playWhenReady) controller.play() else controller.pause()
        startControlsAutoHide()
        startCheckpointLoop()
        // Danmaku follows play/pause: only start here when playback should begin immediately.
        if (playWhenReady && _uiState.value.danmakuEnabled && currentCid > 0) startDanmaku() else stopDanmaku()
        if (_uiState.value.subtitleMode != SubtitleMode.OFF && currentCid > 0) {
            launchSubtitleLoad(
                if (_uiState.value.subtitleMode == SubtitleMode.AUTO) -1 else _uiState.value.selectedSubtitleIndex,
                generation ?: sourceGeneration,
            )
        }
        // The deadline is armed only while the source is neither Ready nor Error.
        if (controller.state.value !is PlaybackState.Ready && controller.state.value !is PlaybackState.Error) {
            startSourcePreparationDeadline(generation ?: sourceGeneration)
        }
    }

    /**
     * The deadline fires 30 s after arming. While the controller is still Buffering it re-arms
     * instead of failing, so a slow buffer never times out on its own.
     */
    private fun startSourcePreparationDeadline(generation: Long, rebuffering: Boolean = false) {
        sourcePreparationDeadline?.cancel()
        waitingForRebuffer = rebuffering
        sourcePreparationDeadline = viewModelScope.launch {
            delay(if (rebuffering) 30_000 else 30_000)
            // A stale generation or a Ready source ends the deadline silently.
            if (generation != sourceGeneration || controller.state.value is PlaybackState.Ready) return@launch
            if (controller.state.value is PlaybackState.Buffering) {
                startSourcePreparationDeadline(generation, rebuffering = true)
                return@launch
            }
            val failure = PlaybackState.Error("SourcePreparationTimeout", true)
            _uiState.update {
                it.copy(
                    playbackState = failure,
                    errorMessage = if (recoveringQualitySource) {
                        "新" + recoveringSourceLabel + "播放失败，正在恢复原" + recoveringSourceLabel
                    } else {
                        "播放源准备超时，请重试"
                    },
                )
            }
            // While recovering, the timeout error is replaced by QualityRecoveryFailed and
            // recovery ends, so recovery is not retried.
            if (recoveringQualitySource) {
                _uiState.update { state ->
                    state.copy(
                        playbackState = PlaybackState.Error("QualityRecoveryFailed", true),
                        errorMessage = "原" + recoveringSourceLabel + "恢复失败，请手动重试或选择其他" + recoveringSourceLabel,
                    )
                }
                recoveringQualitySource = false
            }
        }
    }

    private fun restorePreviousQualitySource() {
        // This does nothing without a saved recovery. The generation is taken before the launch so
        // later source changes can invalidate it.
        val recovery = qualitySourceRecovery ?: return
        val generation = beginSourceChange(preserveSubtitleSelection = true)
        recoveringQualitySource = true
        recoveringSourceLabel = recovery.sourceLabel
        audioTrackPreference = recovery.audioPreference
        controller.setAudioTrackPreference(audioTrackPreference)
        _uiState.update {
            it.copy(currentAudio = audioTrackPreference)
        }
        _uiState.update {
            it.copy(
                playbackState = PlaybackState.Resolving(recovery.descriptor.contentKey),
                errorTitle = null,
                errorMessage = "新${recoveringSourceLabel}播放失败，正在恢复原${recoveringSourceLabel}",
                recoveryDialogMessage = null,
            )
        }
        sourceJob = viewModelScope.launch {
            try {
                applyPlaybackDescriptor(
                    descriptor = recovery.descriptor,
                    quality = recovery.quality,
                    codecPreference = recovery.codecPreference,
                    positionMs = recovery.positionMs,
                    playWhenReady = recovery.playWhenReady,
                    accountKey = recovery.accountKey,
                    generation = generation,
                )
                if (generation != sourceGeneration) return@launch
                val recovered = controller.state.value
                if (recovered is PlaybackState.Error) {
                    recoveringQualitySource = false
                    _uiState.update {
                        it.copy(errorMessage = "原${recoveringSourceLabel}恢复失败，请手动重试或选择其他${recoveringSourceLabel}")
                    }
                } else {
                    // A restore that is not yet Ready stays in recovery. A later deadline timeout
                    // then reports the restore itself as failed.
                    recoveringQualitySource = recovered !is PlaybackState.Ready
                    val fallback = "新${recoveringSourceLabel}播放失败，已恢复原${recoveringSourceLabel}"
                    _uiState.update {
                        it.copy(
                            errorMessage = if (recoveringQualitySource) {
                                "新${recoveringSourceLabel}播放失败，正在恢复原${recoveringSourceLabel}"
                            } else {
                                fallback
                            },
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled restore is not reported as a
                // recovery failure.
                throw e
            } catch (_: Exception) {
                // A failure from a superseded restore must not overwrite the state of the newer
                // source.
                if (generation != sourceGeneration) return@launch
                recoveringQualitySource = false
                val failure = PlaybackState.Error("QualityRecoveryFailed", true)
                _uiState.update {
                    it.copy(
                        playbackState = failure,
                        errorMessage = "原" + recoveringSourceLabel + "恢复失败，请手动重试或选择其他" + recoveringSourceLabel,
                        recoveryDialogMessage = "恢复播放失败，请手动重试或返回选择其他视频",
                    )
                }
            }
        }
    }

}
