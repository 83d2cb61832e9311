package com.example.bilitv.feature.player

import androidx.lifecycle.ViewModel
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.model.ContentRef
import com.example.bilitv.core.model.PgcEpisode
import com.example.bilitv.core.model.PlaybackCheckpoint
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackRequest
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.player.PlaybackSession
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerViewModel(
    private val videoRepository: VideoRepository,
    private val sessionRepository: SessionRepository,
    private val controller: PlaybackSession,
) : ViewModel() {

    private val _uiState = MutableStateFlow<PlayerUiState>(PlayerUiState.Loading())

    private var currentBvid: String? = null
    private var currentCid: Long = 0L
    private var currentSeasonId: Long = 0L
    private var currentPgcAid: Long = 0L
    private var currentPgcCid: Long = 0L
    private var currentPgcEpId: Long = 0L
    private var currentPgcBvid: String? = null
    private var pgcEpisodes: List<PgcEpisode> = emptyList()
    private var currentDescriptor: PlaybackDescriptor? = null
    private var defaultQn: Int = 0
    private var requestedQualityQn: Int? = null
    private var lastKnownPlaying: Boolean = false
    private var resumedFromCheckpoint: Boolean = false
    private var checkpointAccountKey: String? = null
    private var qualitySourceRecovery: QualitySourceRecovery? = null
    private var addressRefreshAttempted = false
    private var decoderFallbackAttempted = false

    private var sourceGeneration: Long = 0L
    private suspend fun preparePlayback(
        quality: Int?,
        resumeMs: Long,
        generation: Long? = null,
        playWhenReady: Boolean = true,
        automaticAddressRefresh: Boolean = false,
        codecPreferenceOverride: String? = null,
        automaticCodecFallback: Boolean = false,
        qualityRecoveryCandidate: QualitySourceRecovery? = null,
    ) {
        // Only a caller-initiated request re-arms the one-shot address refresh; an automatic
        // refresh keeps the flag set so it cannot retry itself.
        if (!automaticAddressRefresh) {
            addressRefreshAttempted = false
        }
        // Automatic retries of either kind keep the decoder fallback flag, so each fallback runs
        // at most once per caller request.
        if (!automaticAddressRefresh && !automaticCodecFallback) {
            decoderFallbackAttempted = false
        }
        // A newer source request has superseded this one.
        if (generation != null && generation != sourceGeneration) {
            return
        }
        val targetQuality = quality ?: defaultQn
        requestedQualityQn = targetQuality
        val codecPreference = codecPreferenceOverride ?: _uiState.value.codecPreference
        val descriptor = if (currentSeasonId > 0) {
            // Ids from the loaded episode list take precedence over the stored current PGC ids
            // when the episode is found.
            val episode = pgcEpisodes.firstOrNull { it.epId == currentPgcEpId }
            awaitSourceInfo {
                videoRepository.getPgcPlayback(
                    currentPgcEpId,
                    targetQuality,
                    episode?.bvid ?: currentPgcBvid,
                    if (episode != null) episode.aid else currentPgcAid,
                    if (episode != null) episode.cid else currentPgcCid,
                )
            }
        } else {
            awaitSourceInfo {
                videoRepository.getPlayback(PlaybackRequest(
                    content = ContentRef.Ugc(currentBvid),
                    cid = currentCid,
                    preferredQn = targetQuality,
                    allowAudioOnly = true,
                ))
            }
        }
        // Each await can suspend long enough for a newer request to bump sourceGeneration, so the
        // check repeats after every suspend point before any state is touched.
        if (generation != null && generation != sourceGeneration) {
            return
        }
        // Captured once so the checkpoint lookup and the applied descriptor use the same account.
        val capturedAccountKey = sessionRepository.checkpointAccountKey()
        val resumePositionMs = if (resumedFromCheckpoint || !_uiState.value.resumePlayback) {
            0L
        } else {
            val checkpoint: PlaybackCheckpoint? = awaitSourceInfo {
                loadPlaybackCheckpoint(capturedAccountKey, descriptor)
            }
            val durationMs = descriptor.durationMs
            // Only resume from a saved position that is neither near the start nor near the end.
            checkpoint?.takeIf { saved ->
                !saved.completed && saved.positionMs in 30_000..(durationMs - 5_000L)
            }?.positionMs ?: 0L
        }
        if (generation != null && generation != sourceGeneration) {
            return
        }
        // The candidate survives only if its descriptor is still the one playing and the player is
        // Ready; position and play state are read now, not when the candidate was built.
        qualitySourceRecovery = qualityRecoveryCandidate
            ?.takeIf {
                currentDescriptor === it.descriptor && controller.state.value is PlaybackState.Ready
            }
            ?.copy(
                positionMs = controller.currentPosition().coerceAtLeast(0L),
                playWhenReady = (controller.state.value as PlaybackState.Ready).playing,
            )
        val recovery = qualitySourceRecovery
        applyPlaybackDescriptor(
            currentDescriptor = descriptor,
            requestedQn = targetQuality,
            activeCodecPreference = codecPreference,
            resumeMs = recovery?.positionMs ?: resumeMs,
            playWhenReady = recovery?.playWhenReady ?: (playWhenReady && lastKnownPlaying),
            accountKey = capturedAccountKey,
            checkpointPositionMs = resumePositionMs,
            generation = generation,
        )
    }
}
