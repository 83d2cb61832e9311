package com.example.bilitv.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.model.PgcEpisode
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.player.PlaybackSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val controller: PlaybackSession
) : ViewModel() {

    private val _uiState = MutableStateFlow(PlayerUiState())

    private var sourceGeneration = 0L

    private var sourceJob: Job? = null

    private var currentBvid = ""

    private var currentCid: Long = 0L

    private var currentSeasonId: Long = 0L

    private var currentPgcEpId: Long = 0L

    private var currentPgcBvid: String = ""

    private var currentPgcAid: Long = 0L

    private var currentPgcCid: Long = 0L

    private var pgcEpisodes: List<PgcEpisode> = emptyList()

    private var currentAid: Long = 0L

    /**
     * This holds the bvid and cid of the collection request. Retry replays them until the
     * collection has loaded.
     */
    private var collectionRequest: Pair<String, Long>? = null
    private var pendingCollectionLoad: CollectionPageLoad? = null

    private var currentContentKey = ""

    private var currentDurationMs: Long = 0L

    private var currentDescriptor: PlaybackDescriptor? = null

    private var resumedFromCheckpoint = false

    private var requestedQualityQn: Int? = null

    private var defaultQn: Int = 0

    private var timedOutSourcePositionMs: Long? = null

    /**
     * On retry, this decides whether playback resumes once the new source is ready.
     */
    private var lastKnownPlaying = false

    private fun retryPlayback() {
        // Retry applies only after an error.
        if (_uiState.value.playbackState !is PlaybackState.Error) return
        // In collection mode, retry replays the current collection item. Before the collection
        // exists, it replays the original request with its pending page load. Otherwise there is
        // nothing to retry.
        if (_uiState.value.collectionMode) {
            val state = _uiState.value
            val collection = state.collection
            if (collection != null) {
                collection.items
                    .getOrNull(state.currentCollectionIndex)
                    ?.let {
                        loadVideo(
                            it.video.bvid,
                            it.cid,
                            preferCollection = true,
                            collectionIndex = state.currentCollectionIndex
                        )
                    }
                return
            }
            collectionRequest?.let {
                loadVideo(
                    it.first,
                    it.second,
                    preferCollection = true,
                    collectionLoad = pendingCollectionLoad
                )
                return
            }
            return
        }
        // A season with no episode chosen means the season itself never resolved, so the whole
        // season is reloaded.
        if (currentSeasonId > 0L && currentPgcEpId <= 0L) {
            loadPgc(currentSeasonId)
            return
        }
        if (
            currentSeasonId > 0L ||
                (currentBvid.isNotBlank() && currentAid > 0L)
        ) {
            // A position captured at a source timeout wins over the player's position. The
            // player's value is clamped so a negative value never becomes the resume point.
            val resumePosition =
                timedOutSourcePositionMs ?:
                    controller.currentPosition().coerceAtLeast(0L)
            val quality = requestedQualityQn ?: defaultQn
            val generation = beginSourceChange(true)
            val state = _uiState.value
            // playPage clears currentContentKey, so this falls back to the episode id or bvid.
            val contentKey =
                currentContentKey.ifBlank {
                    if (currentSeasonId > 0L) currentPgcEpId.toString()
                    else currentBvid
                }
            _uiState.value =
                state.copy(
                    playbackState =
                        PlaybackState.Resolving(contentKey),
                    errorMessage = "正在重新获取播放地址"
                )
            sourceJob = viewModelScope.launch {
                try {
                    preparePlayback(
                        quality = quality,
                        resumePositionMs = resumePosition,
                        generation = generation,
                        shouldResumeWhenReady = lastKnownPlaying
                    )
                } catch (throwable: CancellationException) {
                    // Cancellation has to propagate. If the general handler below caught it, a
                    // load superseded by a newer source change would show a retry error.
                    throw throwable
                } catch (throwable: Exception) {
                    // A newer source change owns the UI state now.
                    if (generation != sourceGeneration) return@launch
                    _uiState.value =
                        _uiState.value.copy(
                            playbackState = PlaybackState.Error(
                                message = "RetryFailed",
                                sensitive = true
                            ),
                            errorMessage = "重试播放失败，请检查网络后重试，或返回选择其他视频"
                        )
                }
            }
            return
        }
        // Without a resolved aid, retry falls back to a full load, passing the cid only when it is
        // positive.
        if (currentBvid.isNotBlank()) {
            loadVideo(
                bvid = currentBvid,
                targetCid =
                    currentCid.takeIf {
                        it > 0L
                    }
            )
        } else if (currentAid > 0L) {
            loadVideo(
                bvid = "",
                avid = currentAid
            )
        }
    }

    private fun playQueueItem(index: Int) {
        if (_uiState.value.collectionMode) {
            playCollectionItem(index)
        } else {
            playPage(index)
        }
    }

    private fun cancelCollectionLoad() {
        val state = _uiState.value
        val progress = state.collectionLoadProgress
        // Only a running collection load can be cancelled. Starting a new source change stops it
        // from owning the state.
        if (progress == null || !state.collectionMode || !progress.loading) return
        beginSourceChange()
        _uiState.update {
            it.copy(
                collectionLoadProgress =
                    progress.copy(loading = false),
                playbackState =
                    PlaybackState.Error(
                        "CollectionInterrupted",
                        sensitive = true
                    ),
                errorMessage = "已取消合集加载，可重试继续加载"
            )
        }
    }

    private fun playCollectionItem(index: Int) {
        val state = _uiState.value
        if (!state.collectionMode) return
        val collection = state.collection ?: return
        val item = collection.items.getOrNull(index) ?: return
        _uiState.update {
            it.copy(
                controlsVisible = true,
                collectionPanelVisible = false
            )
        }
        // Choosing the item already playing only closes the panel and restores the origin, with no
        // reload.
        if (index == state.currentCollectionIndex) {
            restoreModalOrigin()
            return
        }
        restorePlaybackSpeedForNewContent()
        loadVideo(
            item.video.bvid,
            item.cid,
            preferCollection = true,
            collectionIndex = index
        )
    }

    private fun playPage(index: Int) {
        val pages = _uiState.value.pages
        if (pages.isEmpty()) return
        // Out-of-range indexes are clamped, e.g. index 7 with 3 pages plays page 2. Reselecting
        // the playing page and cid does nothing.
        val targetIndex = index.coerceIn(0, pages.size - 1)
        val target = pages.getOrNull(targetIndex) ?: return
        if (
            targetIndex == _uiState.value.currentPageIndex &&
                target.cid == currentCid
        ) return

        clearPendingSeek()
        val generation = beginSourceChange()
        sourceJob = viewModelScope.launch {
            try {
                // The checkpoint is saved before any current* field changes, so it records the
                // outgoing page. Saving can suspend, so ownership is checked again afterwards.
                saveCheckpoint()
                // A newer source change owns the UI state now.
                if (generation != sourceGeneration) return@launch
                // Per-source values are cleared so nothing from the previous page leaks into the
                // new one.
                currentDescriptor = null
                currentContentKey = ""
                currentDurationMs = 0L
                // For a season, the page index selects from pgcEpisodes at the same position. If
                // no episode exists there, the job ends and leaves the UI state untouched.
                if (currentSeasonId > 0L) {
                    val episodes = pgcEpisodes
                    val episode = episodes.getOrNull(targetIndex) ?: return@launch
                    currentPgcEpId = episode.epId
                    currentPgcBvid = episode.bvid
                    currentPgcAid = episode.aid
                    currentPgcCid = episode.cid
                    currentCid = episode.cid
                } else {
                    currentCid = target.cid
                }
                resumedFromCheckpoint = false
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Resolving(
                        if (currentSeasonId > 0L) currentPgcEpId.toString()
                        else currentBvid
                    ),
                    currentCid = currentCid,
                    currentPageIndex = targetIndex,
                    errorMessage = null,
                    subtitleTracks = emptyList(),
                    selectedSubtitleIndex = -1
                )
                // A switched page starts from zero at the default quality.
                preparePlayback(
                    quality = null,
                    resumePositionMs = 0L,
                    generation = generation
                )
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                if (generation != sourceGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    playbackState = PlaybackState.Error(
                        "EpisodeLoadFailed",
                        sensitive = true
                    ),
                    errorMessage = "切换分集失败：${throwable.message ?: "请稍后重试"}"
                )
            }
        }
    }

}
