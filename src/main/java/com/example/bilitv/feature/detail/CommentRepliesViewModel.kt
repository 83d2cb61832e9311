/*
 * Holds the state for the replies under one root comment and loads them page by page from the
 * repository. dispatch handles Enter, Refresh, LoadMore and Retry, and each of them ends in load.
 * load starts one coroutine that fetches pages, merges them into the list and publishes the result
 * to uiState. A generation counter, checked through isCurrent, makes sure that a job which has
 * been replaced or cancelled never writes state. After a failure, the request is saved so that
 * Retry can resume from the page that failed.
 */
package com.example.bilitv.feature.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.content.CommentRepository
import com.example.bilitv.core.model.CommentAvailability
import com.example.bilitv.core.model.VideoComment
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CommentRepliesViewModel @Inject constructor(
    private val repository: CommentRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CommentRepliesUiState())
    val uiState: StateFlow<CommentRepliesUiState> = _uiState.asStateFlow()

    /**
     * Only one load job runs at a time, because each load cancels the previous one before
     * launching.
     */
    private var job: Job? = null
    /**
     * Bumped by every Enter and load, so any result from an older request fails isCurrent and is
     * dropped.
     */
    private var generation = 0L
    private var entered = false
    /**
     * Last page number that was published, so LoadMore asks for loadedPage + 1.
     */
    private var loadedPage = 0
    private var retry: RepliesRequest? = null

    fun dispatch(action: CommentRepliesAction) {
        when (action) {
            is CommentRepliesAction.Enter -> {
                // Entering again with the same aid and rootId keeps the loaded list instead of
                // reloading.
                if (entered && action.aid == _uiState.value.aid && action.rootId == _uiState.value.rootId) return
                entered = true; generation++; job?.cancel(); loadedPage = 0; retry = null
                _uiState.value = CommentRepliesUiState(action.aid, action.rootId)
                // Ids that are zero or negative never reach the repository; an error is shown
                // instead.
                if (action.aid > 0 && action.rootId > 0) refresh()
                else _uiState.value = _uiState.value.copy(error = "视频或主评论编号无效")
            }
            CommentRepliesAction.Refresh -> refresh()
            // LoadMore is ignored while a load runs, after an error, or when no further page
            // exists.
            CommentRepliesAction.LoadMore -> _uiState.value.takeIf {
                it.hasMore && !it.loading && !it.loadingMore && it.error == null
            }?.let { load(RepliesRequest(loadedPage + 1, true, it.items)) }
            CommentRepliesAction.Retry -> if (!_uiState.value.loading && !_uiState.value.loadingMore) {
                // Resumes from the saved page and items; without a saved request it reloads from
                // page 1.
                retry?.let(::load) ?: refresh()
            }
        }
    }

    private fun refresh() = load(RepliesRequest(1, false, emptyList()))

    private fun load(request: RepliesRequest) {
        val aid = _uiState.value.aid
        val rootId = _uiState.value.rootId
        if (aid <= 0 || rootId <= 0) return
        val requestGeneration = ++generation
        job?.cancel()
        retry = null
        _uiState.value = _uiState.value.copy(
            loading = !request.append,
            loadingMore = request.append,
            error = null,
        )
        job = viewModelScope.launch {
            var page = request.page
            var items = request.items
            // A request that carries no root keeps the root that is already displayed.
            var root = request.root ?: _uiState.value.root
            var unchanged = 0
            try {
                while (true) {
                    val chunk = repository.getReplies(aid, rootId, page)
                    if (!isActive || !isCurrent(aid, rootId, requestGeneration)) return@launch
                    val disabled = chunk.availability == CommentAvailability.DISABLED
                    // A disabled response may report any page number; otherwise the page must
                    // match the request, or the catch below shows an error.
                    require(disabled || chunk.page == page) { "回复页码不匹配" }
                    chunk.root?.also {
                        // The root is accepted only if it is the requested top-level comment of
                        // this video with type 1.
                        require(it.id == rootId && it.aid == aid && it.rootId == 0L && it.type == 1) {
                            "主评论身份不匹配"
                        }
                        root = it
                    }
                    val before = items.size
                    items = if (disabled) emptyList() else mergeComments(items, chunk.items, aid, rootId)
                    val unchangedPage = items.size == before
                    // This counter is never reset inside the loop, so it counts unchanged pages
                    // over the whole run, not only in a row.
                    if (unchangedPage) unchanged++
                    val more = !disabled && chunk.hasMore
                    // For example, with pages 1 to 3 adding nothing and hasMore true, the third
                    // page gives stalled, so the loop stops and the user must load more by hand.
                    val stalled = more && unchangedPage && unchanged >= 3
                    // A page that adds nothing new is skipped automatically, until three such pages were seen.
                    val advance = more && unchangedPage && !stalled
                    val finish = !advance
                    // A refresh publishes only once, at the end, while an append publishes every
                    // page it fetches.
                    if (request.append || finish) {
                        loadedPage = page
                        _uiState.value = _uiState.value.copy(
                            root = root.takeUnless { disabled },
                            items = items,
                            totalCount = chunk.totalCount,
                            availability = chunk.availability,
                            hasMore = more,
                            manualLoadMoreRequired = stalled,
                            contentRevision = _uiState.value.contentRevision + if (request.append) 0 else 1,
                        )
                    }
                    if (finish) {
                        _uiState.value = _uiState.value.copy(
                            loading = false,
                            loadingMore = false,
                        )
                        break
                    }
                    page++
                }
            } catch (error: CancellationException) {
                // A job that was replaced already has a stale generation, so only a cancellation
                // of the current job saves a retry and shows an error.
                if (isCurrent(aid, rootId, requestGeneration)) {
                    retry = request.copy(page = page, items = items, root = root)
                    _uiState.value = _uiState.value.copy(
                        loading = false, loadingMore = false,
                        error = "回复加载已中断，请重试",
                    )
                }
                // The exception is thrown again so that the coroutine still ends as cancelled.
                throw error
            } catch (error: Exception) {
                if (!isActive || !isCurrent(aid, rootId, requestGeneration)) return@launch
                // Failed require checks also end here, and the retry keeps the page that failed
                // along with the items merged so far.
                retry = request.copy(page = page, items = items, root = root)
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingMore = false,
                    error = "${if (request.append) "加载更多回复失败" else "楼中楼回复加载失败"}: ${error.message}",
                )
            }
        }
    }

    private fun isCurrent(aid: Long, rootId: Long, requestGeneration: Long): Boolean =
        generation == requestGeneration &&
            _uiState.value.aid == aid && _uiState.value.rootId == rootId

    private data class RepliesRequest(
        val page: Int,
        val append: Boolean,
        val items: List<VideoComment>,
        val root: VideoComment? = null,
    )
}
