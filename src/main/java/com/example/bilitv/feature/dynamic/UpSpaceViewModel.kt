/*
 * Drives a creator's space screen with a profile, a paged video list and a paged collection list,
 * publishing every change as a new UpSpaceUiState on one StateFlow. dispatch routes each action to
 * enter, selectTab, loadProfile, loadVideos or loadCollections. Each loader bumps its generation
 * counter, cancels its previous job and launches a coroutine whose results are dropped unless its
 * mid, generation and tab are still current. The two list loaders skip pages that add nothing,
 * save a resumable request when they fail, and keep the page counters that LoadMore continues
 * from. Enter must come first, because every loader returns early while mid is not positive.
 */
package com.example.bilitv.feature.dynamic

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.content.CreatorRepository
import com.example.bilitv.core.model.CreatorCollection
import com.example.bilitv.core.model.CreatorVideoOrder
import com.example.bilitv.core.model.VideoCard
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import com.example.bilitv.core.model.CreatorCollectionId

/**
 * Limit on pages within one load that add no new entry while the server still reports more;
 * reaching it ends the loop and sets the manual load-more flag instead of fetching further.
 */
private const val MAX_EMPTY_CREATOR_PAGES_PER_REQUEST = 3

/**
 * Appends next to existing, drops cards that have no upSpaceVideoKey and keeps only the first card
 * for each key, so earlier positions win. For example, existing [bvid A] and next [bvid A, aid 5,
 * card with no ids] give [bvid A, aid 5].
 */
internal fun mergeCreatorVideos(
    existing: List<VideoCard>,
    next: List<VideoCard>,
): List<VideoCard> {
    return (existing + next)
        .filter { upSpaceVideoKey(it) != null }
        .distinctBy(::upSpaceVideoKey)
}

/**
 * Joins the kind's enum name and the id with a colon, so equal ids of different kinds get
 * different keys.
 */
internal fun creatorCollectionKey(key: CreatorCollectionId): String = "${key.kind.name}:${key.id}"

/**
 * Chooses a card's identity by precedence: a non-blank bvid, then a positive aid, then a positive
 * seasonId, so a card with bvid "x" and aid 7 maps to "bvid:x". When none applies it returns null,
 * and mergeCreatorVideos discards the card.
 */
internal fun upSpaceVideoKey(card: VideoCard): String? {
    val seasonId = card.seasonId
    return when {
        card.bvid.isNotBlank() -> "bvid:${card.bvid}"
        card.aid > 0 -> "aid:${card.aid}"
        seasonId != null && seasonId > 0 -> "season:$seasonId"
        else -> null
    }
}

class UpSpaceViewModel @Inject constructor(
    private val creatorRepository: CreatorRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(UpSpaceUiState())
    val uiState: StateFlow<UpSpaceUiState> = _uiState.asStateFlow()

    /**
     * Each section's in-flight coroutine, cancelled before a new load of that section starts.
     */
    private var profileJob: Job? = null
    private var videosJob: Job? = null
    private var collectionsJob: Job? = null
    /**
     * The last page number published for each list; LoadMore asks for the page after it.
     */
    private var videosPage = 0
    private var collectionsPage = 0
    /**
     * Set once a list has published any page. selectTab reloads only a tab whose flag is still
     * false, so a tab that failed before its first page is fetched again when the user returns to
     * it.
     */
    private var videosLoaded = false
    private var collectionsLoaded = false
    /**
     * Each load captures its incremented counter, and enter and selectTab bump the counters too. A
     * coroutine that resumes after that sees a mismatch and leaves the state alone, including in
     * its cancellation handler.
     */
    private var profileGeneration = 0L
    private var videosGeneration = 0L
    private var collectionsGeneration = 0L
    /**
     * Tells the first Enter apart from later ones, so the default mid of 0 does not make a first
     * Enter(0) look like a repeat.
     */
    private var entered = false
    /**
     * Saved on failure with the page that failed and the items gathered so far. Retry replays
     * them, and every new load clears them.
     */
    private var videoRetry: VideoRequest? = null
    private var collectionsRetry: CollectionsRequest? = null

    fun dispatch(action: UpSpaceAction) {
        when (action) {
            is UpSpaceAction.Enter -> enter(action.mid)
            // Reloads the profile and restarts only the visible tab from page 1 with the shown
            // order; the other tab keeps what it already holds.
            UpSpaceAction.Refresh -> {
                loadProfile()
                if (_uiState.value.tab == UpSpaceTab.VIDEOS) {
                    startVideos(_uiState.value.order)
                } else startCollections()
            }
            UpSpaceAction.RetryProfile -> loadProfile()
            is UpSpaceAction.OrderSelected -> when {
                _uiState.value.tab == UpSpaceTab.VIDEOS -> {
                    val current = _uiState.value
                    if (action.order != (current.pendingOrder ?: current.order)) startVideos(action.order)
                }
            }
            is UpSpaceAction.TabSelected -> selectTab(action.tab)
            // Ignored while either load flag of the visible list is set, or when the last page
            // reported no more. Otherwise it continues from the last published page and merges
            // onto the current items.
            UpSpaceAction.LoadMore -> {
                val state = _uiState.value
                if (state.tab == UpSpaceTab.VIDEOS) {
                    if (state.hasMore && !state.loading && !state.loadingMore) {
                        loadVideos(VideoRequest(state.order, videosPage + 1, true, state.items))
                    }
                } else if (state.collectionsHasMore && !state.collectionsLoading && !state.collectionsLoadingMore) {
                    loadCollections(CollectionsRequest(collectionsPage + 1, true, state.collections))
                }
            }
            // Resumes the saved failed request. When none is saved, the videos tab restarts from
            // page 1 with the shown order and the collections tab restarts from page 1.
            UpSpaceAction.Retry -> {
                val state = _uiState.value
                if (state.tab == UpSpaceTab.VIDEOS && !state.loading && !state.loadingMore) {
                    videoRetry?.let(::loadVideos) ?: startVideos(state.order)
                } else if (state.tab == UpSpaceTab.COLLECTIONS && !state.collectionsLoading && !state.collectionsLoadingMore) {
                    collectionsRetry?.let(::loadCollections) ?: startCollections()
                }
            }
        }
    }

    private fun enter(mid: Long) {
        // A repeated Enter for the same mid keeps the loaded screen; any other mid resets
        // everything below.
        if (entered && mid == _uiState.value.mid) return
        entered = true
        // Bumping the counters before cancelling means the cancelled coroutines' handlers see a
        // stale generation and write no interruption error into the new state.
        profileGeneration += 1
        videosGeneration += 1
        collectionsGeneration += 1
        profileJob?.cancel()
        videosJob?.cancel()
        collectionsJob?.cancel()
        videosPage = 0
        collectionsPage = 0
        videosLoaded = false
        collectionsLoaded = false
        videoRetry = null
        collectionsRetry = null
        _uiState.value = UpSpaceUiState(mid = mid)
        // A non-positive mid sets an error on both tabs and sends no requests.
        if (mid <= 0L) {
            _uiState.value = _uiState.value.copy(error = "UP 主编号无效", collectionsError = "UP 主编号无效")
            return
        }
        loadProfile()
        startVideos(CreatorVideoOrder.LATEST)
    }

    private fun selectTab(tab: UpSpaceTab) {
        // Selecting the tab already shown does nothing.
        if (_uiState.value.tab == tab) return
        // Both sections are cancelled with their generations bumped, so their handlers write
        // nothing. The load flags are therefore cleared here, and a partial load on the tab being
        // left is discarded without saving a retry request for it.
        videosGeneration += 1
        collectionsGeneration += 1
        videosJob?.cancel()
        collectionsJob?.cancel()
        _uiState.value = _uiState.value.copy(
            tab = tab,
            pendingOrder = null,
            loading = false,
            loadingMore = false,
            collectionsLoading = false,
            collectionsLoadingMore = false,
        )
        // Only a tab that never published a page is fetched; otherwise its earlier items are shown
        // again as they were.
        if (tab == UpSpaceTab.VIDEOS && !videosLoaded) startVideos(_uiState.value.order)
        if (tab == UpSpaceTab.COLLECTIONS && !collectionsLoaded) startCollections()
    }

    /**
     * Fetches the profile for the current mid and applies it only if this is still the latest
     * profile request for the same mid. A profile whose mid differs fails the require, and the
     * generic catch turns that into a load error.
     */
    private fun loadProfile() {
        val mid = _uiState.value.mid
        if (mid <= 0L) return
        val generation = ++profileGeneration
        profileJob?.cancel()
        _uiState.value = _uiState.value.copy(profileLoading = true, profileError = null)
        profileJob = viewModelScope.launch {
            try {
                val profile = creatorRepository.getProfile(mid)
                if (isActive && generation == profileGeneration && mid == _uiState.value.mid) {
                    require(profile.mid == mid) { "UP 资料编号不匹配" }
                    _uiState.value = _uiState.value.copy(profile = profile, profileLoading = false, profileError = null)
                }
            } catch (error: CancellationException) {
                if (generation == profileGeneration && mid == _uiState.value.mid) {
                    _uiState.value = _uiState.value.copy(profileLoading = false, profileError = "资料加载已中断，请重试")
                }
                throw error
            } catch (error: Exception) {
                if (isActive && generation == profileGeneration && mid == _uiState.value.mid) {
                    _uiState.value = _uiState.value.copy(profileLoading = false, profileError = "资料加载失败: ${error.message}")
                }
            }
        }
    }

    /**
     * Starts a fresh load from page 1 with no carried items; the list is replaced when it
     * finishes.
     */
    private fun startVideos(order: CreatorVideoOrder) {
        loadVideos(VideoRequest(order, page = 1, append = false, items = emptyList()))
    }

    /**
     * Refuses to run without a valid mid or off the videos tab, so startVideos on the collections
     * tab does nothing.
     */
    private fun loadVideos(request: VideoRequest) {
        val mid = _uiState.value.mid
        if (mid <= 0L || _uiState.value.tab != UpSpaceTab.VIDEOS) return
        val generation = ++videosGeneration
        videosJob?.cancel()
        videoRetry = null
        // pendingOrder is set only when the requested order differs from the shown one. The screen
        // keeps the shown order and list until the new order finishes.
        _uiState.value = _uiState.value.copy(
            pendingOrder = request.order.takeIf { it != _uiState.value.order },
            failedOrder = null,
            loading = !request.append,
            loadingMore = request.append,
            error = null,
        )
        videosJob = viewModelScope.launch {
            var page = request.page
            var items = request.items
            var stalledPages = 0
            try {
                // Pages that add nothing new are skipped; after three of them the list counts as exhausted.
                while (true) {
                    val result = creatorRepository.getVideos(mid, page, request.order)
                    if (!isActive || !isCurrentVideos(mid, generation)) return@launch
                    val before = items.size
                    items = mergeCreatorVideos(items, result.items)
                    val stalled = before == items.size
                    if (stalled) stalledPages += 1
                    // Example: a fresh load whose pages 1, 2 and 3 all report hasMore with no new
                    // keyed card counts 3 stalls and ends as exhausted at page 3 with
                    // manualLoadMoreRequired set. If page 2 had added a card, the loop would end
                    // there with the flag false.
                    val exhausted = result.hasMore && stalled && stalledPages >= MAX_EMPTY_CREATOR_PAGES_PER_REQUEST
                    val finished = !result.hasMore || !stalled || exhausted
                    // A fresh load publishes only its final page, so the old list is not replaced
                    // by an interim unchanged result. An append publishes every page, so
                    // videosPage follows each page fetched.
                    if (request.append || finished) {
                        videosPage = page
                        videosLoaded = true
                        // The order is committed only here, so a failed order switch leaves the
                        // earlier order and items on screen.
                        _uiState.value = _uiState.value.copy(
                            order = request.order,
                            pendingOrder = if (finished) null else _uiState.value.pendingOrder,
                            items = items,
                            videoContentRevision = _uiState.value.videoContentRevision + if (request.append) 0L else 1L,
                            hasMore = result.hasMore,
                            manualLoadMoreRequired = exhausted,
                        )
                    }
                    if (finished) break
                    page += 1
                }
                _uiState.value = _uiState.value.copy(loading = false, loadingMore = false, error = null)
            } catch (error: CancellationException) {
                if (isCurrentVideos(mid, generation)) {
                    // The saved retry starts at the page that was in flight and keeps the items
                    // merged before it.
                    videoRetry = request.copy(page = page, items = items)
                    _uiState.value = _uiState.value.copy(
                        pendingOrder = null,
                        failedOrder = request.order.takeIf { it != _uiState.value.order },
                        loading = false,
                        loadingMore = false,
                        error = "投稿加载已中断，请重试",
                    )
                }
                throw error
            } catch (error: Exception) {
                // A failure that arrives after the load was replaced or cancelled is dropped.
                if (!isActive || !isCurrentVideos(mid, generation)) return@launch
                videoRetry = request.copy(page = page, items = items)
                _uiState.value = _uiState.value.copy(
                    pendingOrder = null,
                    failedOrder = request.order.takeIf { it != _uiState.value.order },
                    loading = false,
                    loadingMore = false,
                    error = (if (request.append) "加载更多投稿失败" else "加载投稿失败") + ": ${error.message}",
                )
            }
        }
    }

    private fun startCollections() {
        loadCollections(CollectionsRequest(page = 1, append = false, items = emptyList()))
    }

    /**
     * Uses the same paging, stall and retry scheme as loadVideos but without an order, and runs
     * only on the collections tab.
     */
    private fun loadCollections(request: CollectionsRequest) {
        val mid = _uiState.value.mid
        if (mid <= 0L || _uiState.value.tab != UpSpaceTab.COLLECTIONS) return
        val generation = ++collectionsGeneration
        collectionsJob?.cancel()
        collectionsRetry = null
        _uiState.value = _uiState.value.copy(
            collectionsLoading = !request.append,
            collectionsLoadingMore = request.append,
            collectionsError = null,
        )
        collectionsJob = viewModelScope.launch {
            var page = request.page
            var items = request.items
            var stalledPages = 0
            try {
                // Pages that add nothing new are skipped; after three of them the list counts as exhausted.
                while (true) {
                    val result = creatorRepository.getCollections(mid, page)
                    if (!isActive || !isCurrentCollections(mid, generation)) return@launch
                    val before = items.size
                    // Collections with a non-positive id or a blank name are dropped, and only the
                    // first collection for each key is kept.
                    items = (items + result.items)
                        .filter { it.key.id > 0L && it.name.isNotBlank() }
                        .distinctBy { it.key }
                    val stalled = before == items.size
                    if (stalled) stalledPages += 1
                    val exhausted = result.hasMore && stalled && stalledPages >= MAX_EMPTY_CREATOR_PAGES_PER_REQUEST
                    val finished = !result.hasMore || !stalled || exhausted
                    if (request.append || finished) {
                        collectionsPage = page
                        collectionsLoaded = true
                        _uiState.value = _uiState.value.copy(
                            collections = items,
                            collectionsContentRevision = _uiState.value.collectionsContentRevision + if (request.append) 0L else 1L,
                            collectionsHasMore = result.hasMore,
                            collectionsManualLoadMoreRequired = exhausted,
                        )
                    }
                    if (finished) break
                    page += 1
                }
                // The loading flags are cleared only after the loop ends. Any page published by an
                // append already carries the new hasMore value.
                _uiState.value = _uiState.value.copy(collectionsLoading = false, collectionsLoadingMore = false)
            } catch (error: CancellationException) {
                if (isCurrentCollections(mid, generation)) {
                    collectionsRetry = request.copy(page = page, items = items)
                    _uiState.value = _uiState.value.copy(
                        collectionsLoading = false,
                        collectionsLoadingMore = false,
                        collectionsError = "合集加载已中断，请重试",
                    )
                }
                throw error
            } catch (error: Exception) {
                if (!isActive || !isCurrentCollections(mid, generation)) return@launch
                collectionsRetry = request.copy(page = page, items = items)
                _uiState.value = _uiState.value.copy(
                    collectionsLoading = false,
                    collectionsLoadingMore = false,
                    collectionsError = "合集加载失败" + ": ${error.message}",
                )
            }
        }
    }

    /**
     * A result counts only while the mid, the latest generation and the tab all still match, so
     * switching tabs alone makes an older coroutine stale.
     */
    private fun isCurrentVideos(mid: Long, generation: Long): Boolean =
        mid == _uiState.value.mid && generation == videosGeneration && _uiState.value.tab == UpSpaceTab.VIDEOS

    private fun isCurrentCollections(mid: Long, generation: Long): Boolean =
        mid == _uiState.value.mid && generation == collectionsGeneration && _uiState.value.tab == UpSpaceTab.COLLECTIONS

    /**
     * Snapshot of a videos load: the order, the first page to fetch, whether pages are appended,
     * and the items that new pages are merged onto.
     */
    private data class VideoRequest(
        val order: CreatorVideoOrder,
        val page: Int,
        val append: Boolean,
        val items: List<VideoCard>,
    )

    /**
     * The collections counterpart of VideoRequest, which has no order.
     */
    private data class CollectionsRequest(
        val page: Int,
        val append: Boolean,
        val items: List<CreatorCollection>,
    )
}
