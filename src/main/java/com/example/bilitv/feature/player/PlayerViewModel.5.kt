package com.example.bilitv.feature.player

import android.view.TextureView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.model.PgcEpisode
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.player.PlaybackSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlayerViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(PlayerUiState())
    private val controller = PlaybackSession()
    private var currentBvid: String = ""
    private var currentAid: Long = 0L
    private var currentCid: Long = 0L
    private var currentSeasonId: Long = 0L
    private var currentPgcEpId: Long = 0L
    private var currentPgcBvid: String = ""
    private var currentPgcAid: Long = 0L
    private var currentPgcCid: Long = 0L
    private var pgcEpisodes: List<PgcEpisode> = emptyList()
    private var collectionRequest: Pair<String, Long?>? = null
    private var pendingCollectionLoad: CollectionPageLoad? = null
    private var currentContentKey: String = ""
    private var currentDescriptor: PlaybackDescriptor? = null
    private var currentDurationMs: Long = 0L
    private var sourceJob: Job? = null
    private var interactionJob: Job? = null
    private var lastKnownPlaying: Boolean = false
    private var decoderFallbackAttempted = false

    fun bindTextureView(textureView: TextureView) {
        controller.bindTextureView(textureView)
    }

    private fun loadVideo(
        bvid: String,
        cid: Long? = null,
        aid: Long? = null,
        explicitCollection: Boolean = false,
        collectionIndex: Int? = null,
        resumeCollectionLoad: CollectionPageLoad? = null
    ) {
        // Non-positive aids are treated as absent.
        val requestedAid = aid?.takeIf { it > 0L }
        // && binds tighter than ||, so this rejects a blank bvid with no positive aid, or an
        // explicit collection request whose bvid is not exactly "BV" plus 10 letters or digits, or
        // whose cid is zero or negative. A null cid passes.
        if (bvid.isBlank() && requestedAid == null ||
            (explicitCollection && (!Regex("BV[0-9A-Za-z]{10}").matches(bvid) || cid?.let { it <= 0L } == true))
        ) {
            // Only a rejected collection request tears down playback and shows a recoverable error
            // with a finish button. Any other rejection just sets a message and leaves the current
            // video playing.
            if (explicitCollection) {
                pendingCollectionLoad = null
                // The checkpoint is queued and the source change begun while the current* fields
                // still hold the outgoing video. They are cleared only afterwards.
                enqueueCheckpointSave()
                beginSourceChange()
                currentDescriptor = null
                currentContentKey = ""
                currentDurationMs = 0L
                currentBvid = ""
                currentAid = 0L
                currentCid = 0L
                currentSeasonId = 0L
                currentPgcEpId = 0L
                currentPgcBvid = ""
                currentPgcAid = 0L
                currentPgcCid = 0L
                pgcEpisodes = emptyList()
                // The rejected bvid and cid are still recorded, even though all other state is
                // reset.
                collectionRequest = bvid to cid
                _uiState.update {
                    it.copy(
                        state = PlaybackState.Error(
                            error = "InvalidCollection",
                            recoverable = true
                        ),
                        title = "",
                        collection = null,
                        collectionSource = null,
                        collectionId = "",
                        collectionCurrentBvid = bvid,
                        collectionCurrentCid = 0L,
                        collectionVideos = emptyList(),
                        collectionCurrentIndex = 0,
                        collectionCurrentPage = 0,
                        collectionNextCursor = 0L,
                        collectionHasNext = false,
                        collectionLoading = false,
                        collectionLoadingMore = false,
                        collectionRequested = false,
                        pgcTitle = "",
                        isInitialLoading = false,
                        hasMoreTouristResults = false,
                        showFinishOnErrorButton = true,
                        errorMessage = "合集视频标识无效，请重试"
                    )
                }
            } else {
                _uiState.update { it.copy(errorMessage = "视频标识无效") }
            }
            return
        }
        // Without a bvid the request falls back to the av id.
        val fetchBvid = bvid.ifBlank { "av$requestedAid" }
        // This is read at call time, outside the coroutine. It is kept only for an explicit
        // collection load with an index.
        val preservedCollection = _uiState.value.collection
            .takeIf { explicitCollection && collectionIndex != null }
        pendingCollectionLoad = resumeCollectionLoad
        collectionRequest = if (explicitCollection) bvid to cid else null
        clearPendingSeek()
        interactionJob?.cancel()
        lastKnownPlaying = true
        decoderFallbackAttempted = false
        // The snapshot is taken before beginSourceChange, so it reflects the state before the
        // switch. The returned requestId is how late results are recognised as stale.
        val checkpoint = checkpointSnapshot()
        val requestId = beginSourceChange()
        sourceJob = viewModelScope.launch {
            _uiState.update {
                // The index is the requested one, else the current one, whichever first lies
                // inside the collection's videos. Failing both, it is the collection's own
                // currentIndex. For example, a requested 7 with 5 videos and a current 2 gives 2.
                // Non-collection loads get -1.
                val keptCollection = it.collection
                    ?.takeIf { explicitCollection && collectionIndex != null }
                val keptIndex = if (keptCollection != null) {
                    listOfNotNull(collectionIndex, it.collectionCurrentIndex)
                        .firstOrNull { index -> index in keptCollection.videos.indices }
                        ?: keptCollection.currentIndex
                } else {
                    -1
                }
                // Every kept* value uses the same test. Collection paging state survives only when
                // moving within an explicit collection. Otherwise it is reset and the requested
                // bvid and cid become the current entry.
                val keptCursor = if (explicitCollection && collectionIndex != null) {
                    it.collectionNextCursor
                } else {
                    0L
                }
                val keptHasNext = if (explicitCollection && collectionIndex != null) {
                    it.collectionHasNext
                } else {
                    false
                }
                val keptSource = if (explicitCollection && collectionIndex != null) {
                    it.collectionSource
                } else {
                    null
                }
                val keptId = if (explicitCollection && collectionIndex != null) {
                    it.collectionId
                } else {
                    ""
                }
                val keptCurrentBvid = if (explicitCollection && collectionIndex != null) {
                    it.collectionCurrentBvid
                } else {
                    bvid
                }
                val keptCurrentCid = if (explicitCollection && collectionIndex != null) {
                    it.collectionCurrentCid
                } else {
                    cid
                }
                val keptVideos = if (explicitCollection && collectionIndex != null) {
                    it.collectionVideos
                } else {
                    emptyList()
                }
                val keptPage = if (explicitCollection && collectionIndex != null) {
                    it.collectionCurrentPage
                } else {
                    0
                }
                // All per-source playback fields are reset here, so nothing from the previous
                // video shows while loading.
                it.copy(
                    state = PlaybackState.Loading,
                    coverUrl = null,
                    title = "",
                    subtitle = null,
                    errorMessage = null,
                    codecLabel = "",
                    decoderModeLabel = "",
                    qualityLabel = "",
                    audioQualityLabel = "",
                    cacheStartPositionMs = 0L,
                    pendingSeekTargetMs = null,
                    isInitialLoading = true,
                    currentPositionMs = 0L,
                    durationMs = null,
                    lifecycle = LifecycleState(),
                    videoWidth = 0,
                    videoHeight = 0,
                    videoSizeKnown = false,
                    bufferedPositionMs = 0L,
                    availableQualities = emptyList(),
                    selectedQualityId = null,
                    isAutoQuality = false,
                    detectedCodecs = emptyList(),
                    showFinishOnErrorButton = false,
                    compatibilityWarning = null,
                    interactionAvailable = false,
                    interactionState = null,
                    loginInvitationMessage = null,
                    collectionLoading = explicitCollection,
                    collectionLoadingMore = false,
                    collectionSource = keptSource,
                    collectionId = keptId,
                    collectionCurrentBvid = keptCurrentBvid,
                    collectionCurrentCid = keptCurrentCid,
                    collectionVideos = keptVideos,
                    collectionCurrentPage = keptPage,
                    collectionNextCursor = keptCursor,
                    collectionHasNext = keptHasNext,
                    collectionCurrentIndex = keptIndex,
                    collectionRequested = explicitCollection,
                    collectionError = null,
                    collection = preservedCollection,
                    pgcTitle = "",
                    pgcUpName = "",
                    pgcUpMid = 0L,
                    pgcPayment = null,
                    pendingDownloadConfirmation = null
                )
            }
            // runCatching also captures CancellationException. The check below therefore has to
            // run before either branch.
            val result = runCatching {
                VideoRepository.fetchVideoPlayData(
                    bvid = fetchBvid,
                    cid = cid,
                    resolveFlvFallback = false
                )
            }
            // The fetch suspends, so by now the job may be cancelled or a newer load may have
            // begun. The result is then dropped without touching state.
            if (sourceJob?.isCancelled == true || !isSourceCurrent(requestId)) return@launch
            result.onSuccess { playData ->
                if (shouldPlayFlvWithIjk(playData.videoUrl)) {
                    handleLoadFailure(
                        requestId = requestId,
                        bvid = bvid,
                        explicitCollection = explicitCollection,
                        collectionVideos = listOfNotNull(preservedCollection),
                        error = IllegalStateException("FLV 播放需要 IjkPlayer")
                    )
                    return@onSuccess
                }
                // When applyPlayData returns false, the collection steps below are skipped too.
                if (!applyPlayData(
                        playData = playData,
                        checkpoint = checkpoint,
                        knownCid = cid,
                        requestedBvid = bvid,
                        explicitCollection = explicitCollection
                    )
                ) {
                    return@onSuccess
                }
                if (explicitCollection && collectionIndex != null) {
                    // A null or non-positive requested cid falls back to the cid returned by the
                    // fetch. For example, cid 0 uses playData.cid.
                    applyCollectionAfterSuccess(
                        collection = preservedCollection
                            ?: VideoCollectionDetector.directCollection(playData.collection),
                        requestedIndex = collectionIndex,
                        currentBvid = bvid,
                        currentCid = cid?.takeIf { it > 0L } ?: playData.cid,
                        pendingLoad = resumeCollectionLoad
                    )
                } else {
                    // Collection detection runs as a child coroutine, so playback setup does not
                    // wait for it. Cancelling sourceJob also cancels it.
                    launch {
                        updateCollectionVideos(
                            playData = playData,
                            currentBvid = bvid,
                            currentCid = cid,
                            explicitCollection = false
                        ) { handleLoadFailure(requestId, it, false, emptyList(), null) }
                    }
                }
            }.onFailure { error ->
                handleLoadFailure(requestId, bvid, explicitCollection, emptyList(), error)
            }
        }
    }

}
