package com.example.bilitv.feature.player

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.BiliTvApp
import com.example.bilitv.core.content.PgcLoginRequiredException
import com.example.bilitv.core.content.PgcPlaybackUnavailableException
import com.example.bilitv.core.model.PgcEpisode
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.VideoPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class PlayerViewModel(
    application: Application
) : ViewModel() {

    private val graph = (application as BiliTvApp).appGraph

    private val _uiState = MutableStateFlow(PlayerUiState())

    private var defaultQn = graph.userPreferences.defaultQuality()
    private var sourceJob: Job? = null
    private var sourceGeneration = 0L
    private var interactionJob: Job? = null

    private var pgcEpisodes: List<PgcEpisode>? = null
    private var currentContentKey: String = ""

    private var collectionRequest: Pair<String, Long>? = null
    private var pendingCollectionLoad: CollectionPageLoad? = null
    private var currentDescriptor: PlaybackDescriptor? = null
    private var currentDurationMs = 0L
    private var currentBvid: String = ""
    private var currentAid = 0L
    private var currentCid = 0L
    private var currentSeasonId = 0L
    private var currentPgcEpId = 0L
    private var currentPgcBvid: String = ""
    private var currentPgcAid = 0L
    private var currentPgcCid = 0L
    private var resumedFromCheckpoint = false
    private var decoderFallbackAttempted = false
    private var lastKnownPlaying = false

    private fun loadPgc(
        seasonId: Long,
        requestedEpId: Long?
    ) {
        // These are cleared before the job launches, so nothing pending for the previous source
        // carries over while the season resolves.
        collectionRequest = null
        pendingCollectionLoad = null
        clearPendingSeek()
        interactionJob?.cancel()
        lastKnownPlaying = true
        decoderFallbackAttempted = false
        val generation = beginSourceChange()
        sourceJob = viewModelScope.launch {
            saveCheckpoint()
            // saveCheckpoint suspends, so a newer source change may have started meanwhile. A
            // superseded job stops here and writes no state.
            if (generation != sourceGeneration) return@launch
            currentDescriptor = null
            currentContentKey = ""
            currentDurationMs = 0L
            currentBvid = ""
            currentAid = 0L
            currentSeasonId = seasonId
            currentPgcEpId = 0L
            currentPgcBvid = ""
            currentPgcAid = 0L
            currentPgcCid = 0L
            resumedFromCheckpoint = false
            // Keep the rest of the screen state, reset the per-source flags while the season resolves.
            _uiState.value = _uiState.value.copy(
                playbackState = PlaybackState.Resolving(seasonId.toString()),
                isBuffering = false,
                collectionLoading = false,
                collectionTitle = null,
                collectionTotal = 0,
                collectionError = null,
                collectionHasMore = false,
                contentKey = "",
                positionMs = 0L,
                durationMs = 0L,
                showResumePrompt = false,
                isSeeking = false,
                seekDirection = 0,
                interactionActive = false,
                interactionChoicesVisible = false,
                skipAvailable = false,
                endingVisible = false,
                controlsVisible = true,
                errorMessage = null
            )
            try {
                val season = awaitSourceInfo { 
                    graph.pgcRepository.getSeason(seasonId) 
                }
                // The same check is repeated after every suspension, so a slow season lookup
                // cannot overwrite a newer source's screen.
                if (generation != sourceGeneration) return@launch
                // Page numbers are 1-based, so index 0 becomes page 1. A blank indexShow is
                // replaced with a label built from that number, and trim drops the stray space
                // when the title is empty.
                val collection = season.episodes.mapIndexed { index, episode ->
                    VideoPage(
                        cid = episode.cid,
                        page = index + 1,
                        title = (episode.indexShow.ifBlank { 
                            "\u7b2c${index + 1}\u96c6"
                        } + " " + episode.title).trim(),
                        duration = episode.duration
                    )
                }
                // An empty season stops here, before the indexing below would throw. pgcEpisodes
                // keeps its previous value in this case.
                if (collection.isEmpty()) {
                    _uiState.value = _uiState.value.copy(
                        playbackState = PlaybackState.Error("EmptySeason", false),
                        errorMessage = "\u8be5\u5267\u96c6\u6682\u65e0\u53ef\u7528\u5206\u96c6"
                    )
                    return@launch
                }
                pgcEpisodes = season.episodes
                // A null requestedEpId, or an id not in the season, falls back to index 0. For
                // example, requesting an id that no episode has plays the first episode.
                val initialIndex = season.episodes.indexOfFirst { episode ->
                    requestedEpId?.let { requested -> episode.epId == requested } == true
                }.takeIf { index -> index >= 0 } ?: 0
                val initialEpisode = season.episodes[initialIndex]
                currentPgcEpId = initialEpisode.epId
                currentPgcBvid = initialEpisode.bvid
                currentPgcAid = initialEpisode.aid
                currentPgcCid = initialEpisode.cid
                // currentCid follows the episode's cid, so code using the generic id sees the PGC
                // episode.
                currentCid = initialEpisode.cid
                _uiState.value = _uiState.value.copy(
                    pageCollection = collection,
                    currentPageIndex = initialIndex,
                    title = season.title,
                    playContextLabel = "\u5f71\u89c6 \u00b7 " + season.title,
                    posterUrl = season.coverUrl
                )
                preparePlayback(defaultQn, 0L, generation)
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the generic Exception branch below never reports it
                // as a network failure.
                throw ce
            } catch (ce: PgcLoginRequiredException) {
                // Failure branches also check the generation, so an old load's error cannot
                // replace a newer source's state.
                if (generation != sourceGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Error("LoginRequired", false),
                    errorMessage = "\u5f71\u89c6\u5185\u5bb9\u9700\u767b\u5f55\u540e\u89c2\u770b\uff0c\u8bf7\u5148\u767b\u5f55 B \u7ad9\u8d26\u53f7"
                )
            } catch (pue: PgcPlaybackUnavailableException) {
                if (generation != sourceGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Error("PgcUnavailable", false),
                    errorMessage = "\u8be5\u5f71\u89c6\u5185\u5bb9\u6682\u65f6\u65e0\u6cd5\u64ad\u653e\uff1a\u53ef\u80fd\u4e3a\u5730\u533a/\u7248\u6743\u9650\u5236\u6216\u98ce\u63a7\u62e6\u622a\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u6216\u66f4\u6362\u7f51\u7edc"
                )
            } catch (e: Exception) {
                if (generation != sourceGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Error("NetworkUnavailable", false), 
                    errorMessage = "\u83b7\u53d6\u5f71\u89c6\u4fe1\u606f\u5931\u8d25: " + e.message
                )
            }
        }
    }

    private suspend fun <T> awaitSourceInfo(block: suspend () -> T): T {
        // Failures of the block are captured so that only the timeout yields null.
        val response = withTimeoutOrNull(15_000L) { runCatching { block() } }
            ?: throw SourceInfoTimeoutException()
        // getOrThrow rethrows the block's own exception to the caller unchanged. The caller then
        // maps it to a login, availability or network error.
        return response.getOrThrow()
    }

}
