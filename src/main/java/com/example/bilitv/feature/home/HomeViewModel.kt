/*
 * Keeps the state of the TV home screen in one HomeUiState flow and updates it from four kinds of
 * load: the recommend/popular home feed, feed append paging, paged scans of channel categories,
 * and a continue-watching row built from recent incomplete playback checkpoints. Each load has its
 * own job and generation counter; starting one bumps the counter and cancels the old job, and a
 * result is written only while its counter, and where checked the account key and selected
 * category, still match, so late responses are dropped. Category loads and home feed loads cancel
 * each other. Screen actions enter through dispatch, init restores a cached state and starts
 * collectors, and onCleared saves the state back to the cache.
 */
package com.example.bilitv.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.HomeRepository
import com.example.bilitv.core.content.PlaybackCheckpointRepository
import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.model.PlaybackCheckpoint
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.FocusMemoryStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The internal members can be used by other code in the module, including the collector objects
 * that init hands this instance to.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    internal val homeRepository: HomeRepository,
    private val checkpointRepository: PlaybackCheckpointRepository,
    internal val videoRepository: VideoRepository,
    internal val sessionRepository: SessionRepository
) : ViewModel() {
    /**
     * Snapshot of a category load that failed or was cancelled: the page being fetched, the cards
     * gathered so far, and whether the retry should continue as an append. loadCategory uses it at
     * most once and clears it before every new load.
     */
    internal data class CategoryRetry(
        val categoryId: String,
        val page: Int,
        val items: List<VideoCard>,
        val append: Boolean,
    )

    /**
     * Each update replaces the whole value through copy, so a field is changed by reading the
     * current value and writing a modified copy of it.
     */
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    /**
     * Continue-watching results are written only when they were requested for this key; while it
     * is null, enterHome does not reload the row.
     */
    internal var activeAccountKey: String? = null
    /**
     * Set by a cache restore or the first Enter; only later entries reload continue watching on
     * the way in.
     */
    internal var hasEnteredHome = false
    /**
     * Feed append job for recommend/popular; refreshHomeFeed cancels it, loadHomeFeed does not.
     */
    private var feedLoadJob: Job? = null
    internal var categoryJob: Job? = null
    internal var categoryRetry: CategoryRetry? = null
    internal var feedJob: Job? = null
    /**
     * Bumped before a category job is cancelled, so the cancelled job's result or error handling
     * sees a mismatch and does nothing.
     */
    internal var categoryGeneration: Long = 0L
    /**
     * Same scheme for home feed jobs; loadCategory bumps it too, so a feed refresh still running
     * cannot clear the category's loading state.
     */
    internal var feedGeneration: Long = 0L
    private var continueWatchingJob: Job? = null
    private var continueWatchingGeneration: Long = 0L

    init {
        // A cached state for the current checkpoint account key replaces the default one and
        // counts as having entered home.
        HomeStateCache.load(sessionRepository.checkpointAccountKey())?.let { cached ->
            _uiState.value = cached
            hasEnteredHome = true
        }
        viewModelScope.launch {
            homeRepository.observeHome().collect(HomeFeedCollector(this@HomeViewModel))
        }
        viewModelScope.launch {
            sessionRepository.session.collect(HomeAccountSwitchCollector(this@HomeViewModel))
        }
    }

    /**
     * Shows the row in two passes: placeholder cards built from the checkpoints alone, then the
     * cards from buildContinueWatchingItems. Both passes go through mergeContinueWatching so
     * better cards already shown are not overwritten. With preserveExisting the old row stays
     * visible until then; otherwise it is cleared first.
     */
    internal fun loadContinueWatching(accountKey: String, preserveExisting: Boolean = false) {
        val requestGeneration = ++continueWatchingGeneration
        continueWatchingJob?.cancel()
        if (!preserveExisting) {
            _uiState.value = _uiState.value.copy(continueWatching = emptyList())
        }
        continueWatchingJob = viewModelScope.launch {
            try {
                val checkpoints = checkpointRepository.getRecentIncomplete(accountKey, 6)
                // Keeps only checkpoints whose contentKey can be routed: "ugc:<bvid>:<cid>" with a
                // bvid of "BV" plus ten letters or digits and a positive cid, or "pgc:<epId>" with
                // a positive epId and a positive seasonId on the checkpoint. For example
                // "ugc:BVabcdefghij:42" gives Ugc("BVabcdefghij", 42), while "ugc:BVabc:42" or
                // "pgc:7" with no seasonId is dropped.
                val routable = checkpoints.mapNotNull { checkpoint ->
                    val parts = checkpoint.contentKey.split(':')
                    when {
                        parts.size == 3 && parts[0] == "ugc" -> parts[1]
                            .takeIf { it.matches(Regex("BV[0-9A-Za-z]{10}")) }
                            ?.let { bvid ->
                                parts[2].toLongOrNull()?.takeIf { it > 0 }?.let {
                                    checkpoint to ContinueWatchingTarget.Ugc(bvid, it)
                                }
                            }
                        parts.size == 2 && parts[0] == "pgc" ->
                            checkpoint.seasonId?.takeIf { it > 0 }?.let { seasonId ->
                                parts[1].toLongOrNull()?.takeIf { it > 0 }?.let {
                                    checkpoint to ContinueWatchingTarget.Pgc(seasonId, it)
                                }
                            }
                        else -> null
                    }
                }
                val immediate = routable.map { (checkpoint, target) ->
                    ContinueWatchingItem(checkpoint, target, checkpoint.fallbackVideo(target))
                }
                // The row is written only if no newer request started and the account has not
                // changed since this one began.
                if (requestGeneration == continueWatchingGeneration && accountKey == activeAccountKey) {
                    _uiState.value = _uiState.value.copy(
                        continueWatching = mergeContinueWatching(_uiState.value.continueWatching, immediate)
                    )
                }

                // coroutineScope ties any child work of the builder to this job, so it is
                // cancelled along with the job and its failures reach the catch below.
                val resolved = coroutineScope { buildContinueWatchingItems(routable, this@HomeViewModel) }
                if (requestGeneration == continueWatchingGeneration && accountKey == activeAccountKey) {
                    _uiState.value = _uiState.value.copy(
                        continueWatching = mergeContinueWatching(_uiState.value.continueWatching, resolved)
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job is not treated as a load failure.
                throw e
            } catch (_: Exception) {
                // A failure leaves any cards already written untouched.
                if (requestGeneration == continueWatchingGeneration
                    && accountKey == activeAccountKey
                    && _uiState.value.continueWatching.isEmpty()
                ) {
                    _uiState.value = _uiState.value.copy(continueWatching = emptyList())
                }
            }
        }
    }

    /**
     * Placeholder card used until the resolved card arrives. A Ugc card uses its bvid as title,
     * which mergeContinueWatching treats as a placeholder title. A Pgc card gets a title from the
     * episode id and its duration in seconds from durationMs, e.g. 90500 ms gives 90, with
     * negative values clamped to 0.
     */
    internal fun PlaybackCheckpoint.fallbackVideo(target: ContinueWatchingTarget): VideoCard =
        when (target) {
            is ContinueWatchingTarget.Ugc -> VideoCard(
                bvid = target.bvid,
                title = target.bvid,
                coverUrl = "",
                duration = 0,
                viewCount = 0,
                ownerName = ""
            )
            is ContinueWatchingTarget.Pgc -> VideoCard(
                bvid = "",
                title = "番剧 EP${target.epId}",
                coverUrl = "",
                duration = (durationMs / 1000).coerceAtLeast(0),
                viewCount = 0,
                ownerName = "",
                seasonId = target.seasonId
            )
        }

    fun dispatch(action: HomeAction) {
        when (action) {
            HomeAction.Enter -> enterHome()
            HomeAction.Refresh -> refreshCurrentCategory()
            // loadCategory returns at once for the recommend/popular feeds, which have no
            // channelRid; they page through FeedLoadMore instead.
            HomeAction.LoadMore -> loadCategory(_uiState.value.selectedCategoryId, append = true)
            HomeAction.FeedLoadMore -> loadFeedMore()
            HomeAction.Retry -> {
                val categoryId = _uiState.value.selectedCategoryId
                // For the feeds a retry is a forced refresh; for other categories it resumes from
                // the stored CategoryRetry when one matches.
                if (categoryId in setOf("recommend", "popular")) refreshHomeFeed()
                else loadCategory(categoryId, retry = true)
            }
            is HomeAction.CategorySelected -> selectCategory(action.categoryId)
            is HomeAction.CardClicked -> Unit
            is HomeAction.ForgetContinueWatching -> forgetContinueWatching(action.checkpoint)
        }
    }

    /**
     * Hides the entry at once and stores its checkpoint as completed, so getRecentIncomplete no
     * longer returns it.
     */
    private fun forgetContinueWatching(checkpoint: PlaybackCheckpoint) {
        // Removed from the row right away, matched by contentKey, before the save below finishes.
        _uiState.value = _uiState.value.copy(
            continueWatching = _uiState.value.continueWatching
                .filterNot { it.checkpoint.contentKey == checkpoint.contentKey }
        )
        viewModelScope.launch {
            try {
                checkpointRepository.save(checkpoint.copy(completed = true))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The entry stays hidden until the row is reloaded.
            }
        }
    }

    /**
     * Opens the player at the saved episode: "player/<bvid>/<cid>" or "player/pgc/<seasonId>?epId=<epId>".
     */
    fun onOpenContinueWatching(item: ContinueWatchingItem, onNavigate: (String) -> Unit) {
        onNavigate(
            when (val target = item.target) {
                is ContinueWatchingTarget.Ugc -> "player/${target.bvid}/${target.cid}"
                is ContinueWatchingTarget.Pgc -> "player/pgc/${target.seasonId}?epId=${target.epId}"
            }
        )
    }

    /**
     * A channel category reloads from page 1 and discards any stored retry snapshot, because retry
     * is false.
     */
    private fun refreshCurrentCategory() {
        val categoryId = _uiState.value.selectedCategoryId
        if (categoryId == "recommend" || categoryId == "popular") refreshHomeFeed()
        else loadCategory(categoryId)
    }

    /**
     * Appends one page to the selected recommend/popular feed. It does nothing while an append is
     * running or when paging has ended, and drops the result if the account changed while the
     * request was in flight.
     */
    private fun loadFeedMore() {
        val state = _uiState.value
        val key = state.selectedCategoryId
        if (key !in setOf("recommend", "popular")) return
        val paging = state.feedPaging[key] ?: FeedPagingState()
        if (paging.loadingMore || !paging.hasMore) return
        val accountKey = state.accountKey
        feedLoadJob?.cancel()
        feedLoadJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                feedPaging = state.feedPaging + (key to paging.copy(loadingMore = true, appendError = null))
            )
            try {
                val page = homeRepository.fetchFeedMore(key, paging.nextKey)
                val loaded = _uiState.value
                if (loaded.accountKey != accountKey) return@launch
                // Keys of every card already shown for this feed, from both the section and
                // earlier appends. Cards without a key are left out here and dropped below.
                val existingIds = loaded.sections.firstOrNull { it.id == key }
                    ?.items.orEmpty()
                    .mapNotNull { homeCategoryVideoKey(it) }
                    .toSet() + loaded.appendedFeedItems[key].orEmpty()
                    .mapNotNull { homeCategoryVideoKey(it) }
                // For example, if A is shown and the page returns A, B, B and a card with no key,
                // only B is appended.
                val appendedItems = page.items.mapNotNull { item ->
                        homeCategoryVideoKey(item)?.let { item to it }
                    }.filter { (_, id) -> id !in existingIds }
                    .distinctBy { (_, id) -> id }
                    .map { (item, _) -> item }
                _uiState.value = loaded.copy(
                    feedPaging = loaded.feedPaging + (
                        key to FeedPagingState(
                            nextKey = page.nextKey,
                            hasMore = page.hasMore && appendedItems.isNotEmpty(),
                            loadingMore = false,
                            appendError = null
                        )
                    ),
                    appendedFeedItems = loaded.appendedFeedItems + (
                        key to loaded.appendedFeedItems[key].orEmpty() + appendedItems
                    )
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val loaded = _uiState.value
                if (loaded.accountKey != accountKey) return@launch
                // The old nextKey is kept and hasMore stays true, so the next LoadMore asks for
                // the same page again.
                _uiState.value = loaded.copy(
                    feedPaging = loaded.feedPaging + (
                        key to FeedPagingState(
                            nextKey = paging.nextKey,
                            hasMore = true,
                            loadingMore = false,
                            appendError = "加载更多失败: ${e.message}"
                        )
                    )
                )
            }
        }
    }

    private fun enterHome() {
        // On re-entry the row reloads but keeps its cards until new ones arrive; on the first
        // entry this reload is skipped.
        if (hasEnteredHome && activeAccountKey != null) {
            loadContinueWatching(activeAccountKey!!, preserveExisting = true)
        }
        hasEnteredHome = true
        val state = _uiState.value
        // Starts the first load only when nothing is shown and no load is running, so going back
        // to home does not refetch.
        when (state.selectedCategoryId) {
            "recommend", "popular" -> if (state.sections.isEmpty() && !state.loading) loadHomeFeed()
            else -> if (state.categoryItems.isEmpty() && !state.loading) loadCategory(state.selectedCategoryId)
        }
    }

    private fun selectCategory(categoryId: String) {
        // Choosing the selected category again acts as a refresh.
        if (categoryId == _uiState.value.selectedCategoryId) {
            refreshCurrentCategory()
            return
        }
        // Ids missing from HomeCategories.all are ignored.
        val category = HomeCategories.all.find { it.id == categoryId } ?: return
        // Clears the old category's retry snapshot and paging state before any new request, so
        // nothing from it can leak into the new selection.
        categoryRetry = null
        _uiState.value = _uiState.value.copy(
            selectedCategoryId = categoryId,
            categoryItems = emptyList(),
            categoryNextKey = null,
            categoryHasMore = false,
            categoryLoadingMore = false,
            categoryAppendError = null,
            categoryRequiresManualContinuation = false,
            error = null
        )
        if (category.channelRid != null) {
            loadCategory(categoryId)
        } else {
            // Categories without a channelRid use the home feed; the category job is invalidated
            // first so a late result cannot overwrite it.
            categoryGeneration += 1L
            categoryJob?.cancel()
            loadHomeFeed()
        }
    }

    /**
     * Scans channel pages until enough cards are gathered. A page can add nothing once keyless and
     * duplicate cards are removed, so one load may fetch several pages, limited by a scan budget.
     */
    internal fun loadCategory(categoryId: String, append: Boolean = false, retry: Boolean = false) {
        val category = HomeCategories.all.find { it.id == categoryId } ?: return
        val channelRid = category.channelRid ?: return
        val state = _uiState.value
        // An append needs an idle screen and a known next page.
        if (append && (state.loading || state.categoryLoadingMore || !state.categoryHasMore)) return
        // A stored snapshot is reused on an explicit retry, or on a LoadMore when the failed load
        // was itself an append.
        val retryState = categoryRetry?.takeIf {
            it.categoryId == categoryId && (retry || append && it.append)
        }
        val actualAppend = retryState?.append ?: append
        val firstPage = if (retryState != null) {
            retryState.page
        } else if (append) {
            // An append without a positive numeric nextKey does nothing.
            state.categoryNextKey?.toIntOrNull()?.takeIf { it > 0 } ?: return
        } else {
            1
        }
        categoryRetry = null
        val requestGeneration = ++categoryGeneration
        categoryJob?.cancel()
        // Cancels any home feed load too, because both write the same loading and error fields.
        feedGeneration += 1L
        feedJob?.cancel()
        categoryJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                loading = !actualAppend,
                categoryLoadingMore = actualAppend,
                categoryAppendError = null,
                categoryRequiresManualContinuation = false,
                error = null
            )
            var page = firstPage
            // The starting list is the retry's cards, the cards shown now when appending, or empty
            // for a fresh load.
            var accumulated = retryState?.items ?: if (actualAppend) state.categoryItems else emptyList()
            val initialCount = accumulated.size
            var scannedPages = 0
            var stablePages = 0
            var visibleCandidateCount: Int? = null
            try {
                while (isActive) {
                    val response = homeRepository.fetchChannelFeed(channelRid, page)
                    // After each fetch, a result is dropped if the job was cancelled, a newer load
                    // started, or the user changed category.
                    if (!isActive
                        || requestGeneration != categoryGeneration
                        || categoryId != _uiState.value.selectedCategoryId
                    ) return@launch
                    val beforeCount = accumulated.size
                    // Cards without a key are dropped and duplicates are removed by key, keeping
                    // the first one.
                    accumulated = (accumulated + response.items)
                        .filter { homeCategoryVideoKey(it) != null }
                        .distinctBy { homeCategoryVideoKey(it) }
                    scannedPages += 1
                    // For example, with 20 cards already shown and a first useful page that adds
                    // 8, the target is 20 + 8 × 6 = 68 cards.
                    if (visibleCandidateCount == null && accumulated.size > beforeCount) {
                        val selectedCount = accumulated.size - beforeCount
                        // The first page that adds cards sets how many cards this load aims for.
                        visibleCandidateCount = initialCount + selectedCount * 6
                    }
                    // A next page that is missing, not a number, or not past the current page
                    // counts as the end, so the scan cannot go back over earlier pages.
                    val nextPage = response.nextKey?.toIntOrNull()?.takeIf { it > page }
                    val hasMoreCategory = response.hasMore && nextPage != null
                    // Counts pages in a row that added nothing while more pages remained; a page
                    // that adds cards resets the count.
                    stablePages = if (accumulated.size == beforeCount && hasMoreCategory) stablePages + 1 else 0
                    // The scan stops after 3 such pages in a row or 12 pages in total, whichever
                    // comes first.
                    val scanBudgetExhausted = stablePages >= 3 || scannedPages >= 12
                    // A fresh load that has found nothing yet keeps its full-screen spinner
                    // instead of showing an empty list, unless the pages ran out or the budget ran
                    // out.
                    if (actualAppend || accumulated.size > beforeCount || !hasMoreCategory || scanBudgetExhausted) {
                        _uiState.value = _uiState.value.copy(
                            loading = false,
                            categoryItems = accumulated,
                            categoryNextKey = if (hasMoreCategory) nextPage?.toString() else null,
                            categoryHasMore = hasMoreCategory,
                            categoryLoadingMore = hasMoreCategory
                                && !scanBudgetExhausted
                                && (visibleCandidateCount?.let { accumulated.size < it } ?: true),
                            categoryRequiresManualContinuation = scanBudgetExhausted
                        )
                    }
                    val visibleBufferReached = visibleCandidateCount?.let { accumulated.size >= it } == true
                    if (visibleBufferReached || !hasMoreCategory || scanBudgetExhausted) {
                        break
                    }
                    // Cannot fail: hasMoreCategory is true only when nextPage is not null.
                    page = requireNotNull(nextPage)
                }
                // Clears the flags only if this load is still the current one.
                if (isActive
                    && requestGeneration == categoryGeneration
                    && categoryId == _uiState.value.selectedCategoryId
                ) {
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        categoryLoadingMore = false,
                        error = null
                    )
                }
            } catch (e: CancellationException) {
                // A cancel caused by a newer load or another category fails this check, because
                // the counter is bumped or the selection changed before the cancel.
                if (requestGeneration == categoryGeneration && categoryId == _uiState.value.selectedCategoryId) {
                    val keepAccumulatedRetry = actualAppend || accumulated.size > initialCount
                    // Stores the page that was being fetched, not the next one, so a retry fetches
                    // it again and keeps the cards already gathered. Once any card was added, the
                    // retry is treated as an append and the error goes to the inline categoryAppendError
                    // instead of the full-screen error.
                    categoryRetry = CategoryRetry(categoryId, page, accumulated, keepAccumulatedRetry)
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        categoryLoadingMore = false,
                        error = if (keepAccumulatedRetry) null else "加载已中断，请重试",
                        categoryAppendError = if (keepAccumulatedRetry) "加载更多已中断，请重试" else null
                    )
                }
                // Rethrown so the coroutine still ends as cancelled after the state is saved.
                throw e
            } catch (e: Exception) {
                // A failure from an outdated load is ignored.
                if (!isActive
                    || requestGeneration != categoryGeneration
                    || categoryId != _uiState.value.selectedCategoryId
                ) return@launch
                val keepAccumulatedRetry = actualAppend || accumulated.size > initialCount
                categoryRetry = CategoryRetry(categoryId, page, accumulated, keepAccumulatedRetry)
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    categoryLoadingMore = false,
                    error = if (keepAccumulatedRetry) null else "加载失败: ${e.message}",
                    categoryAppendError = if (keepAccumulatedRetry) "加载更多失败: ${e.message}" else null
                )
            }
        }
    }

    /**
     * Clears paging and appended cards only for the selected feed key, so the other feed keeps its
     * appended cards.
     */
    private fun HomeUiState.resetFeedAppendState(): HomeUiState {
        val feedKey = selectedCategoryId.takeIf { it == "recommend" || it == "popular" } ?: return this
        return copy(
            feedPaging = feedPaging - feedKey,
            appendedFeedItems = appendedFeedItems - feedKey,
        )
    }

    /**
     * Clears loading and error only; this method does not write the sections.
     */
    internal fun loadHomeFeed() {
        categoryGeneration += 1L
        categoryJob?.cancel()
        val requestGeneration = ++feedGeneration
        feedJob?.cancel()
        feedJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true, error = null).resetFeedAppendState()
            try {
                // A plain refresh; refreshHomeFeed passes force = true and also cancels a running
                // append.
                homeRepository.refreshHome()
                if (requestGeneration != feedGeneration) return@launch
                _uiState.value = _uiState.value.copy(loading = false, error = null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (requestGeneration != feedGeneration) return@launch
                _uiState.value = _uiState.value.copy(loading = false, error = "加载失败: ${e.message}")
            }
        }
    }

    /**
     * Used for Refresh and Retry on the feeds, and for picking the same feed again.
     */
    private fun refreshHomeFeed() {
        categoryGeneration += 1L
        categoryJob?.cancel()
        feedLoadJob?.cancel()
        val requestGeneration = ++feedGeneration
        feedJob?.cancel()
        feedJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true, error = null).resetFeedAppendState()
            try {
                homeRepository.refreshHome(force = true)
                if (requestGeneration != feedGeneration) return@launch
                _uiState.value = _uiState.value.copy(loading = false, error = null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (requestGeneration != feedGeneration) return@launch
                _uiState.value = _uiState.value.copy(loading = false, error = "刷新失败: ${e.message}")
            }
        }
    }

    companion object {
        /** Saves a continue-watching card as the route's focus target. */
        fun rememberRestoreTarget(route: String, targetId: String) {
            // The section id is fixed and no index is stored, so the focus target is given only by
            // the card's id.
            FocusMemoryStore.save(
                FocusMemory(
                    route = route,
                    sectionId = "continue-watching",
                    itemId = targetId,
                    index = null,
                    savedAtEpochMs = System.currentTimeMillis(),
                )
            )
        }
    }

    override fun onCleared() {
        // loading and the loading-more flags are saved as false because the jobs that would clear
        // them end with this scope, and a restored state would otherwise show a spinner that never
        // stops.
        HomeStateCache.store(
            _uiState.value.copy(
                loading = false,
                categoryLoadingMore = false,
                feedPaging = _uiState.value.feedPaging.mapValues { it.value.copy(loadingMore = false) }
            )
        )
        super.onCleared()
    }
}

/**
 * Key used to remove duplicate cards: the bvid when not blank, otherwise "aid:" plus a positive
 * aid, for example "aid:17" for aid 17. Cards with neither get null and are dropped by the
 * category and feed loaders.
 */
internal fun homeCategoryVideoKey(card: VideoCard): String? {
    return when {
        card.bvid.isNotBlank() -> card.bvid
        card.aid > 0L -> "aid:${card.aid}"
        else -> null
    }
}

/**
 * The fresh list decides which cards appear and in what order. An old entry with the same
 * contentKey gives back its whole video card only when the fresh card looks like a placeholder:
 * its cover is blank while the old one is not, or its title equals its bvid while the old title is
 * a real one. For example, a fresh placeholder titled "BVabcdefghij" keeps the old card titled
 * with the video name.
 */
internal fun mergeContinueWatching(
    existing: List<ContinueWatchingItem>,
    fresh: List<ContinueWatchingItem>
): List<ContinueWatchingItem> {
    // With nothing shown yet there is nothing to keep.
    if (existing.isEmpty()) return fresh
    val existingByContent = existing.associateBy { it.checkpoint.contentKey }
    return fresh.map { item ->
        val restored = existingByContent[item.checkpoint.contentKey] ?: return@map item
        val preserveSeededCover = item.video.coverUrl.isBlank() && restored.video.coverUrl.isNotBlank()
        val preserveSeededTitle = item.video.title == item.video.bvid &&
            restored.video.title.isNotBlank() &&
            restored.video.title != restored.video.bvid
        if (preserveSeededCover || preserveSeededTitle) {
            item.copy(video = restored.video)
        } else {
            item
        }
    }
}
