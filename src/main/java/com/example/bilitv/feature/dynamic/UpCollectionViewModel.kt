/*
 * Loads one creator's collection videos page by page and publishes the results through one state
 * flow. Enter resets state for a new mid and collection, Refresh restarts from page 1, LoadMore
 * appends the next page, and Retry resumes a failed request. Each load bumps a shared generation
 * counter and cancels the previous job, so a request only writes state while it is still current.
 */
package com.example.bilitv.feature.dynamic

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.content.CreatorRepository
import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.VideoCard
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class UpCollectionViewModel @Inject constructor(
    private val creatorRepository: CreatorRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(UpCollectionUiState())
    val uiState: StateFlow<UpCollectionUiState> = _uiState.asStateFlow()
    /**
     * Set by the first Enter, so a repeated Enter for the same mid and collection does nothing.
     */
    private var entered = false
    /**
     * Bumped by Enter and by every load, which makes results from older coroutines stale.
     */
    private var generation = 0L
    private var requestJob: Job? = null
    /**
     * Last page written into state; LoadMore asks for the page after it.
     */
    private var loadedPage = 0
    /**
     * Where to resume after a failure or interruption; cleared when a new load or Enter starts.
     */
    private var retry: CollectionRequest? = null

    fun dispatch(action: UpCollectionAction) {
        when (action) {
            is UpCollectionAction.Enter -> {
                if (entered && action.mid == _uiState.value.mid && action.collection == _uiState.value.collection) return
                entered = true
                // Invalidates any running request even when the ids below are rejected and no load
                // starts.
                generation += 1
                requestJob?.cancel()
                loadedPage = 0
                retry = null
                _uiState.value = UpCollectionUiState(mid = action.mid, collection = action.collection)
                val collection = action.collection
                if (action.mid <= 0L || collection == null || collection.id <= 0L) {
                    _uiState.value = _uiState.value.copy(error = "合集或 UP 主编号无效")
                    return
                }
                refresh()
            }
            UpCollectionAction.Refresh -> refresh()
            UpCollectionAction.LoadMore -> _uiState.value.let { state ->
                if (state.hasMore && !state.loading && !state.loadingMore) {
                    // Passing the current items makes the next page merge onto them rather than
                    // replace them.
                    load(CollectionRequest(page = loadedPage + 1, append = true, items = state.items))
                }
            }
            UpCollectionAction.Retry -> {
                // Does nothing while a request runs, and falls back to a full refresh when no
                // resume point is saved.
                if (!_uiState.value.loading && !_uiState.value.loadingMore) retry?.let(::load) ?: refresh()
            }
        }
    }

    private fun refresh() = load(CollectionRequest(page = 1, append = false, items = emptyList()))

    private fun load(request: CollectionRequest) {
        val state = _uiState.value
        val mid = state.mid
        val collection = state.collection
        if (mid <= 0L || collection == null || collection.id <= 0L) return
        val target = ++generation
        requestJob?.cancel()
        retry = null
        _uiState.value = _uiState.value.copy(
            loading = !request.append,
            loadingMore = request.append,
            error = null
        )
        // Advanced as the loop walks pages; the catch blocks save both so Retry continues from the
        // failed page with the items merged so far.
        var pageToLoad = request.page
        var merged = request.items
        requestJob = viewModelScope.launch {
            try {
                var emptyResponses = 0
                // Keep fetching past pages that add no new videos, at most
                // MAX_EMPTY_COLLECTION_PAGES_PER_REQUEST times per request.
                while (true) {
                    val page = creatorRepository.getCollectionVideos(mid, collection, pageToLoad)
                    // Discards the page if this job was cancelled or a newer Enter or load has
                    // started.
                    if (!isActive || !isCurrent(mid, collection, target)) return@launch
                    val before = merged.size
                    merged = mergeCreatorVideos(merged, page.items)
                    // A page counts as empty when merging leaves the list size unchanged.
                    if (before == merged.size) emptyResponses += 1
                    val reachedLimit = page.hasMore && before == merged.size &&
                        emptyResponses >= MAX_EMPTY_COLLECTION_PAGES_PER_REQUEST
                    // Continues only past an empty page while more pages exist and the limit is
                    // not hit. Example: a refresh whose pages 1 to 3 add nothing stops at page 3,
                    // with loadedPage 3 and manualLoadMoreRequired set.
                    val stop = !(page.hasMore && before == merged.size && !reachedLimit)
                    // An append publishes every page, while a refresh publishes only its last
                    // page; only a refresh bumps contentRevision.
                    if (request.append || stop) {
                        loadedPage = pageToLoad
                        _uiState.value = _uiState.value.copy(
                            items = merged,
                            contentRevision = _uiState.value.contentRevision + if (request.append) 0 else 1,
                            hasMore = page.hasMore,
                            manualLoadMoreRequired = reachedLimit
                        )
                    }
                    if (stop) break
                    pageToLoad += 1
                }
                _uiState.value = _uiState.value.copy(loading = false, loadingMore = false)
            } catch (error: CancellationException) {
                if (isCurrent(mid, collection, target)) {
                    retry = request.copy(page = pageToLoad, items = merged)
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        loadingMore = false,
                        error = "合集视频加载已中断，请重试"
                    )
                }
                throw error
            } catch (error: Exception) {
                if (!isActive || !isCurrent(mid, collection, target)) return@launch
                retry = request.copy(page = pageToLoad, items = merged)
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingMore = false,
                    error = if (request.append) {
                        "加载更多视频失败: ${error.message}"
                    } else {
                        "加载合集视频失败: ${error.message}"
                    }
                )
            }
        }
    }

    /**
     * Current means the same generation and the same mid and collection still in state.
     */
    private fun isCurrent(mid: Long, collection: CreatorCollectionId?, target: Long) =
        generation == target && _uiState.value.mid == mid && _uiState.value.collection == collection

    private data class CollectionRequest(
        val page: Int,
        val append: Boolean,
        val items: List<VideoCard>
    )

    private companion object {
        /**
         * Empty pages allowed per request before it stops and leaves further loading to the user.
         */
        const val MAX_EMPTY_COLLECTION_PAGES_PER_REQUEST = 3
    }
}
