/*
 * Holds the comment-section state for one video and loads comment pages from the repository
 * through a single cancellable job. dispatch routes actions into replace or load. load bumps
 * generation, cancels the previous job, publishes loading flags, then fetches pages in a coroutine
 * and writes the results into the shared state flow. The generation counter and the aid check in
 * isCurrent stop a superseded job from writing results or errors. A failure stores a
 * CommentsRequest with the cursor, the accumulated items and the visited cursors, so Retry can
 * resume where the job stopped.
 */
package com.example.bilitv.feature.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.content.CommentRepository
import com.example.bilitv.core.model.CommentAvailability
import com.example.bilitv.core.model.CommentSort
import com.example.bilitv.core.model.VideoComment
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 评论区独立状态。 */
class VideoCommentsViewModel @Inject constructor(
    private val repository: CommentRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(VideoCommentsUiState())
    val uiState: StateFlow<VideoCommentsUiState> = _uiState.asStateFlow()

    private var entered: Boolean = false
    private var generation = 0L
    private var job: Job? = null
    private var loadedCursor: String? = null

    fun dispatch(action: VideoCommentsAction) {
        when (action) {
            is VideoCommentsAction.Enter -> {
                // A repeated Enter for the same video is ignored only after a first Enter. A
                // different aid resets the cursor, the retry and the state before loading hot
                // comments.
                if (entered && action.aid == _uiState.value.aid) return
                entered = true
                // Bumping generation here invalidates any running job, even when the new aid is
                // invalid and no load follows.
                generation++
                job?.cancel()
                loadedCursor = null
                pendingRetry = null
                _uiState.value = VideoCommentsUiState(aid = action.aid)
                if (action.aid <= 0L) {
                    _uiState.value = _uiState.value.copy(error = "视频编号无效")
                } else {
                    replace(CommentSort.HOT)
                }
            }
            is VideoCommentsAction.SortSelected -> {
                // Compares against the sort still in flight, so tapping the pending sort again
                // does not restart its request.
                if (action.sort != (pendingSort ?: _uiState.value.sort)) {
                    replace(action.sort)
                }
            }
            VideoCommentsAction.Refresh -> replace(_uiState.value.sort)
            VideoCommentsAction.LoadMore -> {
                val current = _uiState.value
                // Appending needs a cursor left by a finished page. An error blocks it, so that
                // Retry decides whether to resume the failed request.
                if (current.hasMore && !current.loading && !current.loadingMore && current.error == null) {
                    load(CommentsRequest(current.sort, loadedCursor, append = true, items = current.items))
                }
            }
            VideoCommentsAction.Retry -> {
                if (!_uiState.value.loading && !_uiState.value.loadingMore) {
                    // Resumes the stored failed request if one exists; otherwise reloads the
                    // committed sort from the first page.
                    pendingRetry?.let(::load) ?: replace(_uiState.value.sort)
                }
            }
        }
    }

    private var pendingRetry: CommentsRequest? = null
    /**
     * The sort that was requested but not yet committed is read from the UI state rather than kept
     * in a separate field.
     */
    private val pendingSort: CommentSort? get() = _uiState.value.pendingSort

    /**
     * 切排序先验证成功再提交；连续点击时每次请求都会推进 generation，
     * 较早完成的慢响应不能覆盖或清除较新的唯一草案。
     */
    private fun replace(sort: CommentSort) {
        load(CommentsRequest(sort, cursor = null, append = false, items = emptyList()))
    }

    /**
     * 发起请求并逐页拉取；遇到空页时继续拉取下一页，失败时记录可重试的请求。
     */
    private fun load(request: CommentsRequest) {
        // Uses the aid already in state, so Enter must set it before any load; a nonpositive aid
        // makes the call a no-op.
        val aid = _uiState.value.aid
        if (aid <= 0L) return
        generation++
        val requestGeneration = generation
        job?.cancel()
        pendingRetry = null
        // pendingSort is set only when the request changes the sort; a refresh of the same sort
        // leaves it null.
        _uiState.value = _uiState.value.copy(
            pendingSort = request.sort.takeIf { it != _uiState.value.sort },
            failedSort = null,
            loading = request.append.not(),
            loadingMore = request.append,
            error = null,
        )
        job = viewModelScope.launch {
            var cursor = request.cursor
            var accumulated = request.items
            // Starts from the cursors visited before a failure, so a resumed retry still detects a
            // repeating cursor; the starting cursor, null on a first page, is included.
            val seenCursors = request.visited.toMutableSet().apply { add(cursor) }
            var emptyPages = 0
            try {
                // 空页时按当前排序继续拉取下一页。
                var page = repository.getComments(aid, request.sort, cursor)
                while (true) {
                    // Stops silently once a newer generation or a different aid has taken over.
                    if (!coroutineContext.isActive || !isCurrent(aid, requestGeneration)) return@launch
                    val disabled = page.availability == CommentAvailability.DISABLED
                    val pageSize = accumulated.size
                    // With rootId 0L, only comments whose rootId is 0 are kept; a disabled section
                    // discards everything accumulated.
                    accumulated = if (disabled) emptyList() else mergeComments(accumulated, page.items, aid, 0L)
                    require(disabled || !page.hasMore || !page.nextCursor.isNullOrBlank()) { "评论分页游标缺失" }
                    require(disabled || !page.hasMore || page.nextCursor !in seenCursors) { "评论分页游标未前进" }
                    // A page counts as empty when merging added nothing, for example when it held
                    // only duplicates or filtered-out items.
                    val emptyPage = accumulated.size == pageSize
                    if (emptyPage) emptyPages++
                    val hasMore = disabled.not() && page.hasMore
                    // With MAX_EMPTY_COMMENT_PAGES = 3, the first two empty pages continue
                    // automatically. The third stops with hasMore still true, and stalled sets
                    // manualLoadMoreRequired.
                    val shouldContinue = hasMore && emptyPage && emptyPages < MAX_EMPTY_COMMENT_PAGES
                    val stalled = hasMore && emptyPage && !shouldContinue
                    // A replace publishes only its final page, so the old list stays visible while
                    // empty pages are skipped; an append publishes each page. contentRevision
                    // grows only for a replace.
                    if (request.append || shouldContinue.not()) {
                        loadedCursor = if (hasMore) page.nextCursor else null
                        _uiState.value = _uiState.value.copy(
                            sort = request.sort,
                            pendingSort = _uiState.value.pendingSort.takeIf { shouldContinue },
                            items = accumulated,
                            totalCount = page.totalCount,
                            availability = page.availability,
                            hasMore = hasMore,
                            manualLoadMoreRequired = stalled,
                            contentRevision = _uiState.value.contentRevision + if (request.append) 0 else 1,
                        )
                    }
                    if (shouldContinue.not()) break
                    cursor = page.nextCursor
                    seenCursors += cursor
                    page = repository.getComments(aid, request.sort, cursor)
                }
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingMore = false,
                )
            } catch (cancelled: CancellationException) {
                // Only a cancellation that no newer load caused is still current here; it is
                // reported as an interrupted load with a resumable retry.
                if (isCurrent(aid, requestGeneration)) {
                    pendingRetry = request.copy(
                        cursor = cursor,
                        items = accumulated,
                        visited = seenCursors,
                    )
                    fail(
                        request = request,
                        message = "评论加载已中断，请重试",
                    )
                }
                // Rethrown so the coroutine still ends as cancelled.
                throw cancelled
            } catch (error: Exception) {
                // Failures from require land here too, including a missing or repeated cursor.
                if (coroutineContext.isActive && isCurrent(aid, requestGeneration)) {
                    pendingRetry = request.copy(
                        cursor = cursor,
                        items = accumulated,
                        visited = seenCursors,
                    )
                    fail(
                        request,
                        "${if (request.append) "加载更多评论失败" else "主评论加载失败"}: ${error.message}",
                    )
                }
            }
        }
    }

    /** 失败时保留真正已提交的排序名称和评论项，不能把草案误当成当前边界。 */
    private fun fail(request: CommentsRequest, message: String) {
        // failedSort records the attempted sort only when it differs from the committed one, which
        // stays in sort with its items unchanged.
        val current = _uiState.value
        _uiState.value = current.copy(
            pendingSort = null,
            failedSort = request.sort.takeIf { it != _uiState.value.sort },
            loading = false,
            loadingMore = false,
            error = message,
        )
    }

    /**
     * Every later load or Enter bumps generation, so only the latest request passes.
     */
    private fun isCurrent(aid: Long, requestGeneration: Long): Boolean =
        generation == requestGeneration && _uiState.value.aid == aid

    /**
     * A resumable load: visited carries the cursors already fetched, so a retry keeps detecting
     * loops.
     */
    private data class CommentsRequest(
        val sort: CommentSort,
        val cursor: String?,
        val append: Boolean,
        val items: List<VideoComment>,
        val visited: Set<String?> = emptySet(),
    )
}
