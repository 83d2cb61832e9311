/*
 * Keeps the search screen's state in one StateFlow, covering the query, suggestions, paged
 * results, recent history and errors, and updates it from UI actions passed to dispatch. Each
 * piece of async work (suggestions, searches, history loads and writes) captures generation
 * counters and the active account key before it suspends. It writes state back only if those still
 * match, so results for an older query or a previous account are dropped. History mutations run
 * under one mutex. A collector on the session flow resets account-scoped state whenever the
 * checkpoint account key changes.
 */
package com.example.bilitv.feature.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.HotSearchItem
import com.example.bilitv.core.content.SearchRepository
import com.example.bilitv.core.model.SearchRequest
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SearchViewModel @Inject constructor(
    private val searchRepository: SearchRepository,
    private val sessionRepository: SessionRepository,
) : ViewModel() {
    /**
     * Single source of UI state; every update replaces it with a copy, so fields not named in a
     * copy call keep their previous values.
     */
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()
    private var debounceJob: Job? = null
    private var searchJob: Job? = null
    private var historyLoadJob: Job? = null
    /**
     * Bumped whenever results are invalidated (new query, category change, clear, account change,
     * new search); a search or load-more that finishes with an older value discards its outcome.
     */
    private var searchGeneration = 0L
    /**
     * Bumped to invalidate in-flight suggestion collection, both when a new query is debounced and
     * when a search or clear starts.
     */
    private var suggestionGeneration = 0L
    /**
     * Version of the recent-history list; any clear, delete, account change or recorded search
     * bumps it, so older loads and writes stop applying their results.
     */
    private var historyGeneration = 0L
    /**
     * Distinguishes account switches even when the key returns to an earlier value, for example A
     * to B to A, which a key comparison alone would miss.
     */
    private var accountGeneration = 0L
    /**
     * Read once at construction; afterwards it changes only through onAccountChanged.
     */
    private var activeAccountKey = sessionRepository.checkpointAccountKey()
    /**
     * Serialises clear, delete and record operations on history, so a check of historyGeneration
     * and the repository call that follows it are not interleaved with another mutation.
     */
    private val historyMutationMutex = Mutex()
    private val _hotSearches = MutableStateFlow<List<HotSearchItem>>(emptyList())
    val hotSearches: StateFlow<List<HotSearchItem>> = _hotSearches.asStateFlow()
    private val _hotSearchesLoading = MutableStateFlow(false)
    val hotSearchesLoading: StateFlow<Boolean> = _hotSearchesLoading.asStateFlow()
    private var hotSearchJob: Job? = null

    init {
        // The initial load passes the starting versions (both 0), so any history mutation or
        // account change before it returns makes its result stale.
        loadRecentSearches(activeAccountKey, accountGeneration, historyGeneration)
        refreshHotSearches()
        viewModelScope.launch {
            // Every session emission re-reads the checkpoint key, but only an actual key change
            // resets state; emissions for the same account are ignored.
            sessionRepository.session.collect {
                val accountKey = sessionRepository.checkpointAccountKey()
                if (accountKey != activeAccountKey) onAccountChanged(accountKey)
            }
        }
    }

    private fun refreshHotSearches() {
        // Single-flight: a refresh requested while one is running is dropped rather than
        // restarted.
        if (hotSearchJob?.isActive == true) return
        hotSearchJob = viewModelScope.launch {
            _hotSearchesLoading.value = true
            try {
                _hotSearches.value = searchRepository.hotSearches()
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                _hotSearches.value = emptyList()
            } finally {
                _hotSearchesLoading.value = false
            }
        }
    }
    fun dispatch(action: SearchAction) {
        when (action) {
            SearchAction.RefreshHotSearches -> refreshHotSearches()
            is SearchAction.QueryChanged -> {
                // Typing invalidates any running search and clears its results at once, but the
                // search itself starts only on Submit or a suggestion click; only suggestions are
                // fetched automatically.
                searchGeneration += 1
                searchJob?.cancel()
                _uiState.value = _uiState.value.copy(
                    query = action.query,
                    results = emptyList(),
                    loading = false,
                    loadingMore = false,
                    nextPageKey = null,
                    hasMore = false,
                    error = null,
                    isEmpty = false,
                )
                debounceSuggestions(action.query)
            }

            is SearchAction.CategoryChanged -> {
                // Choosing the already-selected category does nothing, so it neither wipes results
                // nor searches again.
                if (_uiState.value.category != action.category) {
                    searchGeneration += 1
                    searchJob?.cancel()
                    _uiState.value = _uiState.value.copy(
                        category = action.category,
                        order = "",
                        results = emptyList(),
                        loading = false,
                        loadingMore = false,
                        nextPageKey = null,
                        hasMore = false,
                        error = null,
                        isEmpty = false,
                    )
                    // Re-runs the search in the new category right away when a query is present,
                    // since the old results were cleared above.
                    if (_uiState.value.query.isNotBlank()) search()
                }
            }

            is SearchAction.Clear -> {
                searchGeneration += 1
                suggestionGeneration += 1
                searchJob?.cancel()
                debounceJob?.cancel()
                _uiState.value = _uiState.value.copy(
                    query = "",
                    suggestions = emptyList(),
                    results = emptyList(),
                    loading = false,
                    loadingMore = false,
                    nextPageKey = null,
                    hasMore = false,
                    error = null,
                    isEmpty = false,
                )
            }
            is SearchAction.Submit -> search()
            SearchAction.LoadMore -> loadMore()
            is SearchAction.OrderChanged -> {
                // Order changes are accepted only in the VIDEO category and only when the value
                // differs; otherwise the action is ignored.
                if (
                    _uiState.value.category == SearchCategory.VIDEO &&
                    _uiState.value.order != action.order
                ) {
                    _uiState.value = _uiState.value.copy(order = action.order)
                    if (_uiState.value.query.isNotBlank()) search()
                }
            }
            is SearchAction.SuggestionClicked -> {
                // Unlike QueryChanged, no debounce is started here; search() then bumps
                // suggestionGeneration so any suggestion fetch still pending is ignored.
                _uiState.value = _uiState.value.copy(
                    query = action.keyword,
                    suggestions = emptyList(),
                    results = emptyList(),
                    loading = false,
                    loadingMore = false,
                    nextPageKey = null,
                    hasMore = false,
                    error = null,
                    isEmpty = false,
                )
                search()
            }
            SearchAction.ClearHistory -> {
                val accountKey = activeAccountKey
                val accountVersion = accountGeneration
                // The version is claimed before launching, so a history load or write already in
                // flight sees a newer version and drops its result.
                historyGeneration += 1
                val historyVersion = historyGeneration
                viewModelScope.launch {
                    try {
                        historyMutationMutex.withLock {
                            // The version and account are re-checked after each suspension point
                            // (waiting for the lock, the clear call, the reload), because any of
                            // them may have been superseded meanwhile.
                            if (historyVersion != historyGeneration || !isCurrentAccount(accountKey, accountVersion)) return@launch
                            val cleared = searchRepository.clearSearchHistory(accountKey)
                            if (historyVersion != historyGeneration || !isCurrentAccount(accountKey, accountVersion)) return@launch
                            // If the repository reports the history was not cleared, the list is
                            // reloaded from the repository instead of being assumed empty, and a
                            // retry message is shown.
                            val refreshed = if (cleared) emptyList() else searchRepository.recentSearches(accountKey)
                            if (historyVersion != historyGeneration || !isCurrentAccount(accountKey, accountVersion)) return@launch
                            _uiState.value = _uiState.value.copy(
                                recentQueries = refreshed,
                                error = if (cleared) null else "账号状态已变化，未清除搜索历史，请重试",
                            )
                        }
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (_: Exception) {
                        // Failure errors are reported only while this request is still the latest
                        // for the same account.
                        if (historyVersion == historyGeneration && isCurrentAccount(accountKey, accountVersion)) {
                            _uiState.value = _uiState.value.copy(error = "清除搜索历史失败")
                        }
                    }
                }
            }
            is SearchAction.DeleteHistoryKeyword -> {
                // The keyword is trimmed and capped at 100 characters before use; a blank keyword
                // is ignored without touching the version.
                val keyword = action.keyword.trim().take(100)
                if (keyword.isEmpty()) return
                val accountKey = activeAccountKey
                val accountVersion = accountGeneration
                // The version is bumped to invalidate pending loads and writes, but this coroutine
                // checks only the account afterwards, so overlapping deletes all apply.
                historyGeneration += 1
                viewModelScope.launch {
                    try {
                        historyMutationMutex.withLock {
                            if (!isCurrentAccount(accountKey, accountVersion)) return@launch
                            val deleted = searchRepository.deleteSearchHistoryKeyword(keyword, accountKey)
                            if (!isCurrentAccount(accountKey, accountVersion)) return@launch
                            val state = _uiState.value
                            val refreshed = if (deleted) {
                                // On success the local list is filtered case-insensitively, for
                                // example deleting "Cat" also removes "cat", with no extra
                                // repository read.
                                state.recentQueries.filterNot { it.equals(keyword, ignoreCase = true) }
                            } else {
                                // When the repository reports no deletion, the list shown is
                                // reloaded from the repository instead.
                                searchRepository.recentSearches(accountKey)
                            }
                            if (!isCurrentAccount(accountKey, accountVersion)) return@launch
                            _uiState.value = _uiState.value.copy(recentQueries = refreshed, error = null)
                        }
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (_: Exception) {
                        if (isCurrentAccount(accountKey, accountVersion)) {
                            _uiState.value = _uiState.value.copy(error = "删除搜索记录失败")
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets suggestions 300 ms after the last keystroke: each call cancels the previous timer, so
     * only a pause in typing triggers a fetch.
     */
    private fun debounceSuggestions(query: String) {
        suggestionGeneration += 1
        val generation = suggestionGeneration
        debounceJob?.cancel()
        // A blank query clears suggestions at once and starts no fetch; the generation bump above
        // still invalidates any earlier collector.
        if (query.isBlank()) {
            _uiState.value = _uiState.value.copy(suggestions = emptyList())
            return
        }
        debounceJob = viewModelScope.launch {
            delay(300)
            try {
                // The repository returns a flow, so several emissions may arrive; each is applied
                // only while this is still the newest request and the query on screen is
                // unchanged.
                searchRepository.suggestions(query).collect { remote ->
                    if (
                        generation == suggestionGeneration &&
                        query == _uiState.value.query
                    ) {
                        _uiState.value = _uiState.value.copy(suggestions = remote)
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // A failure clears suggestions only if no newer request has started.
                if (generation == suggestionGeneration) {
                    _uiState.value = _uiState.value.copy(suggestions = emptyList())
                }
            }
        }
    }

    /**
     * Called from the session collector when the checkpoint key differs from the active one. Every
     * generation is bumped and every account-related job cancelled before state is cleared, so
     * nothing from the previous account can be written afterwards.
     */
    internal fun onAccountChanged(accountKey: String) {
        activeAccountKey = accountKey
        accountGeneration += 1
        historyGeneration += 1
        searchGeneration += 1
        suggestionGeneration += 1
        searchJob?.cancel()
        debounceJob?.cancel()
        historyLoadJob?.cancel()
        // The query and category are kept; only account-scoped data and results are cleared.
        _uiState.value = _uiState.value.copy(
            suggestions = emptyList(),
            results = emptyList(),
            recentQueries = emptyList(),
            loading = false,
            loadingMore = false,
            nextPageKey = null,
            hasMore = false,
            error = null,
            isEmpty = false,
        )
        loadRecentSearches(accountKey, accountGeneration, historyGeneration)
    }

    private fun loadRecentSearches(
        accountKey: String,
        accountVersion: Long,
        historyVersion: Long,
    ) {
        // Only one history load runs at a time; a new load cancels the previous one.
        historyLoadJob?.cancel()
        historyLoadJob = viewModelScope.launch {
            try {
                val recent = searchRepository.recentSearches(accountKey)
                if (
                    historyVersion == historyGeneration &&
                    isCurrentAccount(accountKey, accountVersion)
                ) {
                    // The load applies only if no history mutation or account switch happened
                    // while it ran.
                    _uiState.value = _uiState.value.copy(recentQueries = recent)
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // A failed history load leaves the current state unchanged.
            }
        }
    }

    /**
     * All three must hold: the captured key is still active, no switch happened since it was
     * captured, and the repository still reports that key.
     */
    private fun isCurrentAccount(accountKey: String, accountVersion: Long): Boolean {
        return accountKey == activeAccountKey &&
            accountVersion == accountGeneration &&
            accountKey == sessionRepository.checkpointAccountKey()
    }

    /**
     * Snapshots query, category, order, history version and account before launching, so the
     * request and its later staleness checks use the values as they were at submit time.
     */
    private fun search() {
        val query = _uiState.value.query
        if (query.isBlank()) return
        val category = _uiState.value.category
        val order = _uiState.value.order
        val historyVersion = historyGeneration
        val accountKey = activeAccountKey
        val accountVersion = accountGeneration
        // Starting a search hides suggestions and stops any pending or running suggestion fetch.
        suggestionGeneration += 1
        debounceJob?.cancel()
        debounceJob = null
        searchGeneration += 1
        val generation = searchGeneration
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            try {
                // The loading state is set inside the coroutine, after the previous search job was
                // cancelled above.
                _uiState.value = _uiState.value.copy(
                    suggestions = emptyList(),
                    loading = true,
                    loadingMore = false,
                    nextPageKey = null,
                    hasMore = false,
                    error = null,
                    isEmpty = false,
                )
                val page = searchRepository.searchPage(
                    SearchRequest(keyword = query, searchType = category.apiType, order = order),
                )
                // The result is dropped if a newer search started, the query or category changed,
                // or the account changed while the request ran.
                if (
                    generation != searchGeneration ||
                    query != _uiState.value.query ||
                    category != _uiState.value.category ||
                    !isCurrentAccount(accountKey, accountVersion)
                ) return@launch
                val normalizedResults = distinctSearchResults(page.items)
                // A next page is offered only when the key parses as an integer greater than 1.
                // For example hasMore true with nextKey "2" allows paging, while "1", null or a
                // non-numeric key turns paging off.
                val nextPageExists = page.hasMore && (page.nextKey?.toIntOrNull()?.let { it > 1 } == true)
                _uiState.value = _uiState.value.copy(
                    results = normalizedResults,
                    loading = false,
                    nextPageKey = if (nextPageExists) page.nextKey else null,
                    hasMore = nextPageExists,
                    error = null,
                    isEmpty = normalizedResults.isEmpty(),
                )
                // History is recorded only after a successful search whose result was applied.
                persistSearchHistory(
                    query = query,
                    accountKey = accountKey,
                    accountVersion = accountVersion,
                    historyVersion = historyVersion,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                if (
                    generation != searchGeneration ||
                    !isCurrentAccount(accountKey, accountVersion)
                ) return@launch
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = "搜索失败: ${cause.message}",
                    isEmpty = false,
                )
            }
        }
    }

    /**
     * Records the query and refreshes recent history. It proceeds only if no history mutation
     * happened since the search started, and it claims a new version under the mutex so later
     * stale writers back off.
     */
    private fun persistSearchHistory(
        query: String,
        accountKey: String,
        accountVersion: Long,
        historyVersion: Long,
    ) {
        viewModelScope.launch {
            try {
                var appliedHistoryVersion: Long? = null
                historyMutationMutex.withLock {
                    if (
                        historyVersion == historyGeneration &&
                        isCurrentAccount(accountKey, accountVersion)
                    ) {
                        // The version is taken before recordSearch, so a load or clear in flight
                        // during the write is invalidated.
                        historyGeneration += 1
                        appliedHistoryVersion = historyGeneration
                        try {
                            searchRepository.recordSearch(query, accountKey)
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (_: Exception) {
                            // A failed history write is ignored; the history is still reloaded below.
                        }
                    }
                }
                // Null means the write was skipped because the search's history snapshot was
                // stale, so no reload is done.
                val expectedHistoryVersion = appliedHistoryVersion ?: return@launch
                // The reload runs outside the mutex; the version check below decides whether its
                // result is still current.
                val refreshed = try {
                    searchRepository.recentSearches(accountKey)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    return@launch
                }
                // A newer search that records history bumps its version and reloads it itself, so
                // this result yields to it.
                if (
                    expectedHistoryVersion == historyGeneration &&
                    isCurrentAccount(accountKey, accountVersion)
                ) {
                    _uiState.value = _uiState.value.copy(recentQueries = refreshed)
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Other failures while saving history are ignored.
            }
        }
    }

    /**
     * Appends the next page. It needs a numeric next key, hasMore set, no load in progress and a
     * non-blank query; otherwise the call is ignored.
     */
    private fun loadMore() {
        val current = _uiState.value
        val nextKey = current.nextPageKey ?: return
        val nextPage = nextKey.toIntOrNull() ?: return
        if (!current.hasMore || current.loading || current.loadingMore || current.query.isBlank()) return
        val query = current.query
        val category = current.category
        val order = current.order
        // The current generation is reused, not bumped, so any query, category or account change
        // while this page loads discards it.
        val generation = searchGeneration
        val accountKey = activeAccountKey
        val accountVersion = accountGeneration
        _uiState.value = current.copy(loadingMore = true, error = null)
        // The previous search job is cancelled before the new one is stored; the loading guard
        // above means it is normally already finished.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            try {
                val page = searchRepository.searchPage(
                    SearchRequest(
                        keyword = query,
                        searchType = category.apiType,
                        page = nextPage,
                        order = order,
                    ),
                )
                // Unlike the first page, this check also compares the order, because the page
                // index only makes sense for the same sort.
                if (
                    generation != searchGeneration ||
                    query != _uiState.value.query ||
                    category != _uiState.value.category ||
                    order != _uiState.value.order ||
                    !isCurrentAccount(accountKey, accountVersion)
                ) return@launch
                val accepted = _uiState.value
                // The stableIds already on screen are passed to distinctSearchResults together
                // with the new page's items.
                val seen = accepted.results.mapTo(mutableSetOf()) { it.stableId }
                val normalizedPage = distinctSearchResults(page.items, seen)
                // Paging continues only if the returned key is numeric and greater than the page
                // just loaded. For example after loading page 3, nextKey "4" continues, while "3"
                // or "2" stops further requests.
                val nextPageExists = page.hasMore && (page.nextKey?.toIntOrNull()?.let { it > nextPage } == true)
                val combinedResults = accepted.results + normalizedPage
                _uiState.value = accepted.copy(
                    results = combinedResults,
                    loadingMore = false,
                    nextPageKey = if (nextPageExists) page.nextKey else null,
                    hasMore = nextPageExists && page.nextKey != null,
                    error = null,
                    isEmpty = combinedResults.isEmpty(),
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                if (
                    generation != searchGeneration ||
                    !isCurrentAccount(accountKey, accountVersion)
                ) return@launch
                // On failure the existing results and paging keys are kept, so LoadMore can be
                // retried from the same page.
                _uiState.value = _uiState.value.copy(
                    loadingMore = false,
                    error = "追加加载失败，现有结果已保留：${cause.message ?: "请重试"}",
                )
            }
        }
    }
}
