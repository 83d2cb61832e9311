/*
 * Keeps a paged grid of live rooms and its area and sub-area catalog in one StateFlow. UI actions
 * go through dispatch, which either resets the list and calls refresh or asks loadMore for the
 * next page. Both paths build a LiveLoad request and pass it to load. load cancels the previous
 * job, can refetch the area tree, fetches one page, checks it with validatePage, and merges it
 * only while isCurrent still matches the generation, the account and the selection. A session
 * collector clears everything when the account key changes, and a failed request is kept so that
 * Retry can replay it.
 */
package com.example.bilitv.feature.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.LiveRepository
import com.example.bilitv.core.model.LiveArea
import com.example.bilitv.core.model.LiveRoom
import com.example.bilitv.core.model.LiveRoomListSource
import com.example.bilitv.core.model.LiveSubArea
import com.example.bilitv.core.model.PagedLiveRooms
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Every mutable field below is read and written from dispatch and from coroutines on
 * viewModelScope, and the state changes are ordered on that basis.
 */
class LiveViewModel @Inject constructor(
    private val liveRepository: LiveRepository,
    private val sessionRepository: SessionRepository,
) : ViewModel() {
    /**
     * At most one load is tracked here; a new load or an account change cancels it.
     */
    private var loadJob: Job? = null
    /**
     * Incremented by load and on account change; a job compares its captured value in isCurrent,
     * so a result that arrives after a newer load started is dropped.
     */
    private var loadGeneration = 0L
    /**
     * Set by fail and cleared by each new load, list reset or account change.
     */
    private var failedRequest: LiveLoad? = null
    /**
     * Only the first Enter starts loading, and account changes trigger a reload only after that.
     */
    private var entered = false
    /**
     * Snapshot compared with checkpointAccountKey on each session emission and captured into every
     * LiveLoad.
     */
    private var accountKey = sessionRepository.checkpointAccountKey()
    /**
     * Page numbers already merged into the current list; validatePage uses it to reject an append
     * of a page that was already shown, or a continuation that points back to one.
     */
    private val consumedPages = mutableSetOf<Int>()

    /**
     * Set before loads that should move focus to the first room; the next successful merge
     * consumes it.
     */
    private var pendingFirstRoomFocus = false

    private val _uiState = MutableStateFlow(LiveUiState(accountKey = accountKey))
    val uiState: StateFlow<LiveUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Session emissions that keep the same account key are ignored.
            sessionRepository.session.collect {
                val nextAccountKey = sessionRepository.checkpointAccountKey()
                if (nextAccountKey == accountKey) return@collect
                // Account changed: drop any in-flight load and the list belonging to the previous account.
                accountKey = nextAccountKey
                // Bumping the generation makes isCurrent fail for an in-flight load even if its
                // coroutine has not stopped yet.
                loadGeneration += 1
                loadJob?.cancel()
                failedRequest = null
                consumedPages.clear()
                _uiState.value = _uiState.value.copy(
                    rooms = emptyList(),
                    accountKey = nextAccountKey,
                    loading = false,
                    loadingMore = false,
                    hasMore = false,
                    nextPage = null,
                    catalogWarning = null,
                    page = 0,
                    error = null,
                    errorType = null,
                    totalCount = null,
                )
                // Before Enter the list simply stays empty until the screen asks for it.
                if (entered) refresh(refreshAreas = true)
            }
        }
    }

    fun dispatch(action: LiveAction) {
        when (action) {
            LiveAction.Enter -> {
                if (!entered) {
                    entered = true
                    // The grid starts with only its footer and would keep that in view as the rooms
                    // arrive above it, so the first load lands on the first room like an area change.
                    pendingFirstRoomFocus = true
                    refresh(refreshAreas = true)
                }
            }
            LiveAction.Refresh -> refresh(refreshAreas = true)
            LiveAction.LoadMore -> loadMore()
            // For example, a failed append of page 3 is replayed as is if the account is
            // unchanged; with no stored failure, or a different account, a full refresh with the
            // catalog runs instead.
            LiveAction.Retry -> failedRequest?.takeIf { it.accountKey == sessionRepository.checkpointAccountKey() }?.let(::load) ?: refresh(refreshAreas = true)
            is LiveAction.AreaSelected -> selectArea(action.area)
            is LiveAction.SubAreaSelected -> selectSubArea(action.subArea)
            is LiveAction.RoomClicked -> Unit
            // The UI reports that it applied the focus, and clearing the id keeps it from being
            // applied again.
            LiveAction.FirstRoomFocusDone -> {
                _uiState.value = _uiState.value.copy(firstRoomFocus = null)
            }
        }
    }

    /**
     * The area is a display name from displayName; unknown names are ignored. Reselecting the
     * current area reloads the catalog and the list in place.
     */
    private fun selectArea(area: String) {
        val state = _uiState.value
        if (area !in state.areas) return
        if (area == state.selectedArea) {
            pendingFirstRoomFocus = true
            refresh(refreshAreas = true)
            return
        }
        val parent = state.areaTree.firstOrNull { displayName(it) == area }
        // "全部" has no tree node and selects null ids, which load routes to the recommendation
        // feed; any other name must match a node.
        if (area != "全部" && parent == null) return
        resetList(
            state.copy(
                selectedArea = area,
                selectedAreaId = parent?.id,
                subAreas = parent?.let { listOf("全部") + it.subAreas.map(LiveSubArea::name) }.orEmpty(),
                selectedSubArea = "全部",
                selectedSubAreaId = null,
            ),
        )
        // The catalog is not refetched because the selection was just taken from it.
        pendingFirstRoomFocus = true
        refresh(refreshAreas = false)
    }

    /**
     * The sub-area is looked up under the area whose id is selectedAreaId; "全部" selects a null
     * child id.
     */
    private fun selectSubArea(subArea: String) {
        val state = _uiState.value
        if (subArea !in state.subAreas) return
        if (subArea == state.selectedSubArea) {
            pendingFirstRoomFocus = true
            refresh(refreshAreas = false)
            return
        }
        val parent = state.areaTree.firstOrNull { it.id == state.selectedAreaId }
        val child = parent?.subAreas?.firstOrNull { it.name == subArea }
        if (subArea != "全部" && child == null) return
        resetList(
            state.copy(
                selectedSubArea = subArea,
                selectedSubAreaId = child?.id,
            ),
        )
        pendingFirstRoomFocus = true
        refresh(refreshAreas = false)
    }

    /**
     * Keeps the catalog and selection carried in the given state and clears only the list and
     * paging fields; callers follow with refresh, whose load cancels the running job.
     */
    private fun resetList(state: LiveUiState) {
        failedRequest = null
        consumedPages.clear()
        _uiState.value = state.copy(
            rooms = emptyList(),
            loading = false,
            loadingMore = false,
            hasMore = false,
            nextPage = null,
            catalogWarning = null,
            totalCount = null,
            page = 0,
            error = null,
            errorType = null,
        )
    }

    /**
     * Loads the first page of the current selection, since LiveLoad defaults to page 1.
     */
    private fun refresh(refreshAreas: Boolean) {
        val state = _uiState.value
        load(
            LiveLoad(
                parentId = state.selectedAreaId,
                childId = state.selectedSubAreaId,
                accountKey = sessionRepository.checkpointAccountKey(),
                append = false,
                refreshAreas = refreshAreas,
            ),
        )
    }

    private fun loadMore() {
        val state = _uiState.value
        val nextPage = state.nextPage
        // Ignored while any load runs, after an error until Retry, or when the last page gave no
        // continuation.
        if (state.loading || state.loadingMore || state.error != null || !state.hasMore || nextPage == null) return
        load(
            LiveLoad(
                parentId = state.selectedAreaId,
                childId = state.selectedSubAreaId,
                accountKey = sessionRepository.checkpointAccountKey(),
                page = nextPage,
                append = true,
            ),
        )
    }

    /**
     * Returns at once; the result arrives through _uiState from the launched coroutine.
     */
    private fun load(request: LiveLoad) {
        // Each load gets a new generation so results of superseded loads are ignored.
        loadGeneration += 1
        val generation = loadGeneration
        loadJob?.cancel()
        failedRequest = null
        val before = _uiState.value
        // before is taken ahead of this update so fail can tell whether rooms were showing before
        // the load.
        _uiState.value = before.copy(loading = !request.append, loadingMore = request.append, error = null, errorType = null)
        loadJob = viewModelScope.launch {
            runCatching {
                // The catalog is fetched only for refreshAreas loads, and only those report a
                // catalog failure as an error.
                if (request.refreshAreas) liveRepository.getAreas() else _uiState.value.areaTree
            }.fold(
                onSuccess = { tree ->
                    val treeCurrent = request.refreshAreas && isCurrent(generation, request)
                    val baseState = if (treeCurrent) {
                        // The area is matched by the requested id first, then by the shown name;
                        // if neither matches, the selection falls back to "全部" with null ids.
                        val selectedArea = tree.firstOrNull { it.id == request.parentId } ?: tree.firstOrNull { displayName(it) == _uiState.value.selectedArea }
                        val selectedSub = selectedArea?.subAreas?.firstOrNull { it.id == request.childId } ?: selectedArea?.subAreas?.firstOrNull { it.name == _uiState.value.selectedSubArea }
                        _uiState.value.copy(
                            areaTree = tree,
                            areas = listOf("全部") + tree.map(::displayName),
                            selectedArea = selectedArea?.let(::displayName) ?: "全部",
                            selectedAreaId = selectedArea?.id,
                            subAreas = selectedArea?.let { listOf("全部") + it.subAreas.map(LiveSubArea::name) }.orEmpty(),
                            selectedSubArea = selectedSub?.name ?: "全部",
                            selectedSubAreaId = selectedSub?.id,
                        )
                    } else _uiState.value
                    if (treeCurrent && (baseState.selectedAreaId != request.parentId || baseState.selectedSubAreaId != request.childId)) {
                        // The refreshed tree moved the selection, so the requested scope is stale.
                        // For example, if area id 3 vanished, selectedAreaId becomes null, the
                        // list is reset and the recommendation feed is loaded instead.
                        resetList(baseState)
                        refresh(refreshAreas = false)
                        return@fold
                    }
                    runCatching {
                        // A null parent id means the unpaged recommendation snapshot, and the
                        // request page is ignored.
                        if (request.parentId != null) {
                            liveRepository.getAreaRoomPage(request.parentId, request.childId, request.page)
                        } else {
                            liveRepository.getRecommendRoomPage()
                        }
                    }.fold(
                        onSuccess = { page ->
                            try {
                                // After the currency check, appended rooms are filtered against
                                // ids already shown and against earlier items of the same page,
                                // while a refresh replaces the list with page.items unfiltered;
                                // each merge adds one to contentRevision.
                                validatePage(page, request)
                            } catch (error: IllegalArgumentException) {
                                fail(request, before, error.message ?: "直播房间分页响应无效")
                                return@fold
                            }
                            if (!isCurrent(generation, request)) return@fold
                            val alreadySeen = _uiState.value.rooms.map(LiveRoom::roomId).toHashSet()
                            val uniqueItems = page.items.filter { alreadySeen.add(it.roomId) }
                            _uiState.value = baseState.copy(
                                rooms = if (request.append) _uiState.value.rooms + uniqueItems else page.items,
                                loading = false,
                                loadingMore = false,
                                hasMore = page.hasMore,
                                nextPage = page.nextPage,
                                contentRevision = _uiState.value.contentRevision + 1,
                                source = page.source,
                                page = page.page,
                                error = null,
                                errorType = null,
                                totalCount = page.totalCount,
                            )
                            if (pendingFirstRoomFocus && page.items.isNotEmpty()) {
                                // Focus goes to the first item of the page just loaded, which for
                                // an append is not the first room of the list.
                                pendingFirstRoomFocus = false
                                _uiState.value = _uiState.value.copy(firstRoomFocus = page.items.first().roomId)
                            } else {
                                // The flag is also cleared on an empty page, so a later unrelated
                                // load does not move focus.
                                pendingFirstRoomFocus = false
                            }
                            if (!request.append) consumedPages.clear()
                            consumedPages += page.page
                        },
                        onFailure = { if (isCurrent(generation, request)) fail(request, before, it.message ?: "直播房间加载失败") },
                    )
                },
                onFailure = { if (isCurrent(generation, request) && request.refreshAreas) fail(request, before, it.message ?: "直播分区加载失败") },
            )
        }
    }

    // Rejects pages whose scope, paging counters or continuation do not match the request.
    private fun validatePage(page: PagedLiveRooms, request: LiveLoad) {
        // The page number must echo the request and be positive.
        require(page.page == request.page && page.page > 0) { "Invalid live page" }
        require(page.items.all { it.roomId > 0 }) { "Invalid live page" }
        // An area page must carry the requested ids, a positive page size and a non-negative
        // total.
        if (request.parentId != null) {
            val pageSize = page.pageSize
            val totalCount = page.totalCount
            require(
                page.source == LiveRoomListSource.AREA_PAGE &&
                    page.parentAreaId == request.parentId &&
                    page.areaId == request.childId &&
                    pageSize != null &&
                    pageSize > 0 &&
                    totalCount != null &&
                    totalCount >= 0,
            ) { "Invalid area scope" }
            // This uses Long math so large page numbers cannot overflow Int. For example, page 2
            // with pageSize 20 and totalCount 45 gives 40 < 45, so hasMore must be true and
            // nextPage must be 3; with totalCount 40 it gives false.
            val computedHasMore = request.page.toLong() * pageSize < totalCount
            require(page.hasMore == computedHasMore) { "Live continuation conflicts with response count" }
            if (page.hasMore) require(page.nextPage == request.page + 1) { "Live continuation conflicts with response count" }
        } else {
            // A recommendation snapshot is a single unpaged page, so every paging field must be
            // null.
            require(
                page.source == LiveRoomListSource.RECOMMENDATION_SNAPSHOT &&
                    page.parentAreaId == null &&
                    page.areaId == null &&
                    page.nextPage == null &&
                    page.pageSize == null &&
                    page.totalCount == null &&
                    request.page == 1,
            ) { "Invalid recommendation snapshot" }
        }
        // Any continuation must point forward, and for an append it must not name a page already
        // merged.
        val nextPage = page.nextPage
        require(
            nextPage == null || (nextPage > request.page && (!request.append || nextPage !in consumedPages)),
        ) { "Live continuation did not advance" }
        // The page requested by an append must not be merged twice.
        require(!request.append || request.page !in consumedPages) { "Live page was already consumed" }
    }

    /**
     * Rooms already on screen are kept. errorType is APPEND for loadMore failures, REFRESH when
     * rooms were showing before the load, and INITIAL otherwise.
     */
    private fun fail(request: LiveLoad, before: LiveUiState, message: String) {
        failedRequest = request
        _uiState.value = _uiState.value.copy(
            loading = false,
            loadingMore = false,
            error = message,
            errorType = when {
                request.append -> LiveLoadError.APPEND
                before.rooms.isNotEmpty() -> LiveLoadError.REFRESH
                else -> LiveLoadError.INITIAL
            },
        )
    }

    /**
     * A result applies only if no newer load started, the account is unchanged both in the
     * snapshot and in the session, and the selected ids still match the request.
     */
    private fun isCurrent(generation: Long, request: LiveLoad): Boolean =
        generation == loadGeneration &&
            request.accountKey == accountKey &&
            request.accountKey == sessionRepository.checkpointAccountKey() &&
            request.parentId == _uiState.value.selectedAreaId &&
            request.childId == _uiState.value.selectedSubAreaId

    /**
     * One raw area name is shown with a longer label, and both area lookups compare against this
     * shown form.
     */
    private fun displayName(area: LiveArea): String = if (area.name == "单机") "单机游戏" else area.name

    /**
     * A snapshot of a request. Null ids stand for "全部", and accountKey is taken when the request
     * is built.
     */
    private data class LiveLoad(
        val parentId: Int?,
        val childId: Int?,
        val accountKey: String,
        val page: Int = 1,
        val append: Boolean = false,
        val refreshAreas: Boolean = false,
    )
}
