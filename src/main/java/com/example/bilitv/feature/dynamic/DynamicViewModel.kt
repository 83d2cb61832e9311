/*
 * Drives the dynamic screen by watching the session and turning DynamicAction dispatches into
 * loads of the followed ups list and of video content. Content comes from the combined feed, paged
 * by a string offset, while selectedUpMid is 0L, or from one creator's numbered pages while it is
 * positive. Each load cancels the previous job of its kind and holds a generation value, and any
 * response whose generation no longer matches is dropped. All results reach the UI through one
 * DynamicUiState in a StateFlow, replaced by copy so every emission is a whole snapshot.
 */
package com.example.bilitv.feature.dynamic

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.DynamicRepository
import com.example.bilitv.core.model.VideoCard
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Caps consecutive combined-feed pages that add no new card: the first and second such pages
 * continue to the next offset, and the third stops the loop with manualLoadMoreRequired set.
 */
private const val MAX_CONSECUTIVE_EMPTY_FEED_PAGE_SKIPS = 3

/**
 * Same cap for a creator's pages: zeroAdvancePages reaching 3 while the server still reports
 * hasMore marks the load exhausted.
 */
private const val MAX_CONSECUTIVE_EMPTY_UP_PAGE_SKIPS = 3

class DynamicViewModel @Inject constructor(
    private val sessionRepository: SessionRepository,
    private val dynamicRepository: DynamicRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(DynamicUiState())
    val uiState: StateFlow<DynamicUiState> = _uiState.asStateFlow()
    /**
     * Last seen session values, compared on each emission. They start as null and false, so a
     * first emission with no user and no login counts as unchanged and only updates the account
     * key.
     */
    private var currentUserId: String? = null
    private var wasLoggedIn: Boolean = false

    /**
     * Cursor for the next combined-feed page; null before a first page succeeds or once the feed
     * reports no more, which RetryContent uses to spot a failed first page.
     */
    private var feedOffset: String? = null
    /**
     * Last followed-list page that loaded successfully, so loading more asks for upPage + 1.
     */
    private var upPage: Int = 0
    // Generation counters let stale responses from superseded requests be ignored.
    private var upsGeneration: Long = 0L
    private var upsJob: Job? = null
    private var contentGeneration: Long = 0L
    private var contentJob: Job? = null
    /**
     * Last creator page merged into items; 0 means no page has been merged since loadFirstPage.
     */
    private var upVideosPage: Int = 0

    init {
        viewModelScope.launch {
            sessionRepository.session.collect { session ->
                val userChanged = currentUserId != session.userId
                val loginStateChanged = wasLoggedIn != session.isLoggedIn
                currentUserId = session.userId
                wasLoggedIn = session.isLoggedIn
                // Invalidating before replacing the state keeps jobs started for the previous
                // account from writing into the new one; the fresh state also drops the selection
                // and all lists.
                if (userChanged || loginStateChanged) {
                    invalidateRequests()
                    _uiState.value = DynamicUiState(
                        isLoggedIn = session.isLoggedIn,
                        accountKey = sessionRepository.checkpointAccountKey(),
                        selectedUpMid = 0L
                    )
                    if (session.isLoggedIn) {
                        loadFollowingUps(reset = true)
                        loadFirstPage()
                    }
                } else {
                    // Same user and login state: only the flags are refreshed, so loaded items and
                    // selection survive.
                    _uiState.value = _uiState.value.copy(
                        isLoggedIn = session.isLoggedIn,
                        accountKey = sessionRepository.checkpointAccountKey()
                    )
                }
            }
        }
    }

    fun dispatch(action: DynamicAction) {
        when (action) {
            DynamicAction.Enter -> {
                // Enter loads only what is missing, so coming back to a filled screen does not
                // refetch.
                if (_uiState.value.isLoggedIn && !_uiState.value.loading && _uiState.value.items.isEmpty()) {
                    loadFirstPage()
                }
                if (_uiState.value.isLoggedIn && _uiState.value.followingUps.isEmpty() && !_uiState.value.upsLoading) {
                    loadFollowingUps(reset = true)
                }
            }

            // Refresh reloads both parts even while loading, since each loader cancels its own
            // previous job first.
            DynamicAction.Refresh -> {
                if (_uiState.value.isLoggedIn) {
                    loadFollowingUps(reset = true)
                    loadFirstPage()
                }
            }

            is DynamicAction.UpSelected -> selectUp(action.mid)
            // Example: a creator whose page 1 failed leaves upVideosPage at 0, so the retry
            // reloads page 1 instead of asking for page 2.
            DynamicAction.RetryContent -> {
                val state = _uiState.value
                when {
                    state.selectedUpMid > 0L && upVideosPage == 0 -> loadFirstPage()
                    // A failed combined-feed first page leaves no offset to continue from.
                    state.selectedUpMid == 0L && feedOffset == null && state.error != null -> loadFirstPage()
                    // loadMoreContent itself returns early while a load is running, so a repeated
                    // retry cannot start overlapping pages.
                    state.hasMore -> loadMoreContent()
                    state.items.isEmpty() -> loadFirstPage()
                    else -> loadMoreContent()
                }
            }
            // An empty list is reloaded from page 1; otherwise the retry asks for the page after
            // upPage and keeps what is shown.
            DynamicAction.RetryUps -> loadFollowingUps(reset = _uiState.value.followingUps.isEmpty())
            DynamicAction.LoadMoreContent -> loadMoreContent()
            DynamicAction.LoadMoreUps -> loadMoreUps()
            DynamicAction.Login -> Unit
        }
    }

    /**
     * Cancellation stops jobs at their next suspension point, while the bumped counters reject any
     * result that has already come back.
     */
    private fun invalidateRequests() {
        contentGeneration += 1L
        upsGeneration += 1L
        contentJob?.cancel()
        upsJob?.cancel()
    }

    /**
     * Negative mids are ignored. Choosing the current mid again reloads its first page without
     * clearing the cards; a different mid clears cards and counters first so the old creator's
     * videos never show under the new one.
     */
    private fun selectUp(mid: Long) {
        if (mid < 0L) return
        if (mid == _uiState.value.selectedUpMid) {
            loadFirstPage()
            return
        }
        _uiState.value = _uiState.value.copy(
            selectedUpMid = mid,
            items = emptyList(),
            hasMore = false,
            loading = false,
            loadingMore = false,
            error = null,
            manualLoadMoreRequired = false,
            feedRawItemCount = 0,
            feedIgnoredNonVideoCount = 0,
            feedUnmappedVideoCount = 0
        )
        loadFirstPage()
    }

    /**
     * Starts a new content generation and cancels the running content job; the loaders compare
     * this generation after every network call.
     */
    private fun loadFirstPage() {
        if (!_uiState.value.isLoggedIn) return
        val generation = contentGeneration + 1L
        contentGeneration = generation
        contentJob?.cancel()
        val selectedUp = _uiState.value.selectedUpMid
        if (selectedUp > 0L) {
            upVideosPage = 0
            _uiState.value = _uiState.value.copy(
                hasMore = false,
                manualLoadMoreRequired = false
            )
            loadUpVideos(selectedUp, page = 1, append = false, generation = generation)
        } else {
            feedOffset = null
            _uiState.value = _uiState.value.copy(
                hasMore = false,
                manualLoadMoreRequired = false,
                feedRawItemCount = 0,
                feedIgnoredNonVideoCount = 0,
                feedUnmappedVideoCount = 0
            )
            loadVideoFeed(offset = null, append = false, generation = generation)
        }
    }

    /**
     * Reuses the current generation rather than bumping it, so a later first-page load or account
     * change invalidates this page. On the combined feed nothing happens while feedOffset is null.
     */
    private fun loadMoreContent() {
        val state = _uiState.value
        if (!state.isLoggedIn || !state.hasMore || state.loading || state.loadingMore) return
        val generation = contentGeneration
        if (state.selectedUpMid > 0L) loadUpVideos(state.selectedUpMid, page = upVideosPage + 1, append = true, generation = generation)
        else feedOffset?.let { loadVideoFeed(offset = it, append = true, generation = generation) }
    }

    private fun loadMoreUps() {
        val state = _uiState.value
        if (state.isLoggedIn && state.upsHasMore && !state.upsLoading) loadFollowingUps(reset = false)
    }

    /**
     * Each call takes a new generation and cancels the previous list job. A reset clears the list
     * at once; otherwise the next page is appended.
     */
    private fun loadFollowingUps(reset: Boolean) {
        if (!_uiState.value.isLoggedIn) return
        val generation = ++upsGeneration
        upsJob?.cancel()
        val page = if (reset) 1 else upPage + 1
        _uiState.value = _uiState.value.copy(
            upsLoading = true,
            upsError = null,
            followingUps = if (reset) emptyList() else _uiState.value.followingUps
        )
        upsJob = viewModelScope.launch {
            try {
                val data = dynamicRepository.getFollowingUps(page)
                // Responses from a superseded call, or arriving after logout, are dropped without
                // touching state or upPage.
                if (generation != upsGeneration || !_uiState.value.isLoggedIn) return@launch
                upPage = page
                // Appended pages are deduplicated by mid, keeping the entry already shown.
                val merged = if (reset) data.items else (_uiState.value.followingUps + data.items).distinctBy { it.mid }
                _uiState.value = _uiState.value.copy(
                    upsLoading = false,
                    upsHasMore = data.hasMore,
                    followingUps = merged,
                    upsError = null
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation != upsGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    upsLoading = false,
                    upsError = "关注列表加载失败: ${error.message}"
                )
            }
        }
    }

    /**
     * Fetches combined-feed pages in one job until a page adds new cards, the feed ends, or the
     * empty-page cap is hit. Counters start from the current state when appending and from zero
     * otherwise.
     */
    private fun loadVideoFeed(offset: String?, append: Boolean, generation: Long) {
        _uiState.value = _uiState.value.copy(
            loading = !append,
            loadingMore = append,
            error = null
        )
        contentJob = viewModelScope.launch {
            var targetOffset = offset
            var items = if (append) _uiState.value.items else emptyList()
            var rawItemCount = if (append) _uiState.value.feedRawItemCount else 0
            var ignoredNonVideoCount = if (append) _uiState.value.feedIgnoredNonVideoCount else 0
            var unmappedVideoCount = if (append) _uiState.value.feedUnmappedVideoCount else 0
            var zeroAdvancePages = 0
            var exhausted = false
            try {
                while (true) {
                    val data = dynamicRepository.getVideoFeed(targetOffset)
                    // Passing 0L also rejects the result if a creator was selected meanwhile.
                    if (!isCurrentContent(generation, 0L)) return@launch

                    val beforeSize = items.size
                    items = mergeCards(items, data.items)
                    val appended = items.size - beforeSize
                    rawItemCount += data.rawItemCount
                    ignoredNonVideoCount += data.ignoredNonVideoCount
                    unmappedVideoCount += data.unmappedVideoCount

                    // A blank offset or hasMore false both count as the end of the feed.
                    val nextOffset = data.nextOffset?.takeIf { data.hasMore && it.isNotBlank() }
                    // A server echoing the requested offset would loop forever; e.g. requesting
                    // "A" and getting "A" back sets hasMore false.
                    val hasMore = nextOffset != null && nextOffset != targetOffset
                    feedOffset = nextOffset?.takeIf { hasMore }
                    // Cards and counters are published after each page while loading stays true,
                    // so skipped empty pages still show progress.
                    _uiState.value = _uiState.value.copy(
                        items = items,
                        hasMore = hasMore,
                        error = null,
                        manualLoadMoreRequired = exhausted,
                        feedRawItemCount = rawItemCount,
                        feedIgnoredNonVideoCount = ignoredNonVideoCount,
                        feedUnmappedVideoCount = unmappedVideoCount
                    )

                    // Pages that add no new videos are skipped, up to three in a row.
                    if (appended <= 0 && hasMore) {
                        // Example: three pages in a row with no new card give counts 1 and 2
                        // (continue), then 3 (stop, user must load more by hand).
                        zeroAdvancePages += 1
                        if (zeroAdvancePages < MAX_CONSECUTIVE_EMPTY_FEED_PAGE_SKIPS) {
                            targetOffset = nextOffset
                            continue
                        }
                        _uiState.value = _uiState.value.copy(manualLoadMoreRequired = true)
                        exhausted = true
                    }
                    // Final publish clears both loading flags whether the loop ended on new cards,
                    // the end of the feed or the cap.
                    _uiState.value = _uiState.value.copy(
                        items = items,
                        loading = false,
                        loadingMore = false,
                        hasMore = hasMore,
                        error = null,
                        manualLoadMoreRequired = exhausted
                    )
                    return@launch
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures of superseded requests are silent; current ones keep the shown items
                // and only set the error.
                if (!isCurrentContent(generation, 0L)) return@launch
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingMore = false,
                    error = if (append) "加载更多失败: ${error.message}" else "加载动态失败: ${error.message}"
                )
            }
        }
    }

    /**
     * Loads a creator's page and keeps fetching following pages while each adds no new card, up to
     * the empty-page cap.
     */
    private fun loadUpVideos(mid: Long, page: Int, append: Boolean, generation: Long) {
        _uiState.value = _uiState.value.copy(
            loading = !append,
            loadingMore = append,
            error = null,
            manualLoadMoreRequired = false
        )
        contentJob = viewModelScope.launch {
            var currentPage = page
            var items = if (append) _uiState.value.items else emptyList()
            var zeroAdvancePages = 0
            try {
                // The first fetch sits before the loop so each iteration checks currency before
                // merging the page it holds.
                var data = dynamicRepository.getUpVideos(mid, currentPage)
                while (true) {
                    // The mid is checked too, so switching creators mid-load discards this job's
                    // pages.
                    if (!isActive || !isCurrentContent(generation, mid)) return@launch
                    val beforeSize = items.size
                    items = mergeCards(items, data.items)
                    // Advancing per merged page means a later failure leaves upVideosPage at the
                    // last page that succeeded.
                    upVideosPage = currentPage
                    val appended = items.size - beforeSize
                    if (appended == 0) zeroAdvancePages += 1
                    val exhausted = data.hasMore && appended == 0 && zeroAdvancePages >= MAX_CONSECUTIVE_EMPTY_UP_PAGE_SKIPS
                    _uiState.value = _uiState.value.copy(
                        error = null,
                        hasMore = data.hasMore,
                        items = items,
                        manualLoadMoreRequired = exhausted
                    )
                    // Keep fetching only while pages bring no new videos.
                    if (!data.hasMore || appended != 0 || exhausted) break
                    currentPage += 1
                    data = dynamicRepository.getUpVideos(mid, currentPage)
                }
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingMore = false
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!isActive || !isCurrentContent(generation, mid)) return@launch
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingMore = false,
                    error = if (append || upVideosPage >= page) "加载更多失败: ${error.message}" else "加载失败: ${error.message}"
                )
            }
        }
    }

    /**
     * A result counts only if no newer load started, the selection still matches, and the user is
     * still logged in.
     */
    private fun isCurrentContent(generation: Long, selectedUpMid: Long): Boolean {
        return generation == contentGeneration && selectedUpMid == _uiState.value.selectedUpMid && _uiState.value.isLoggedIn
    }

    /**
     * Keeps existing cards first, drops cards whose upSpaceVideoKey is null, and drops later cards
     * repeating a key already present.
     */
    private fun mergeCards(existing: List<VideoCard>, incoming: List<VideoCard>): List<VideoCard> {
        return (existing + incoming)
            .filter { upSpaceVideoKey(it) != null }
            .distinctBy(::upSpaceVideoKey)
    }
}
