/*
 * Drives the video detail screen as a state machine over one observable DetailUiState. dispatch
 * routes each user action to a loader or an interaction handler; each handler launches a coroutine
 * in viewModelScope and writes its result back as a copy of _uiState. A rising detailGeneration,
 * the current video's aid and the observed account key are captured before each launch and checked
 * again before every write, so replies for a replaced video or a previous account are dropped.
 * Four job handles let a content switch cancel work still running. A collector started in init
 * watches the session and resets or refreshes account-bound state when the signed-in account
 * changes.
 */
package com.example.bilitv.feature.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.model.VideoDetail
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 详情页状态机：
 * - 一个动作进行中时忽略其它动作；内容切换时递增 generation 并取消旧任务。
 */
class DetailViewModel @Inject constructor(
    internal val videoRepository: VideoRepository,
    internal val accountRepository: AccountRepository,
    internal val sessionRepository: SessionRepository,
) : ViewModel() {
    /**
     * Internal rather than private, so other code in the module can read and write it. Every
     * update replaces the whole value with a copy, so fields not named in a copy keep their old
     * values.
     */
    internal val _uiState = MutableStateFlow(DetailUiState())
    val uiState: StateFlow<DetailUiState> = _uiState.asStateFlow()
    /**
     * Raised on every content load, and on an account switch when no detail is loaded. Coroutines
     * capture it at launch and drop their results once it has moved. For example, a load started
     * at 3 is ignored after a newer load makes it 4.
     */
    internal var detailGeneration = 0L
    private var loadJob: Job? = null
    private var statusJob: Job? = null
    /**
     * Shared by like, coin, favorite-folder reads and writes, and watch later, so only the latest
     * of these is tracked. toggleFavorite and toggleWatchLater refuse to start while it is still
     * active.
     */
    internal var actionJob: Job? = null
    private var relatedJob: Job? = null
    /**
     * Seeded from the current session value. When the collector's first emission carries the same
     * account, it compares equal and changes nothing.
     */
    internal var observedAccountKey: String = accountKeyFor(
        sessionRepository.session.value.isLoggedIn,
        sessionRepository.session.value.userId,
    )

    init {
        // 账号切换时撤销或刷新与上一账号相关的状态。
        viewModelScope.launch {
            // Runs for the lifetime of the view model. observedAccountKey is updated before any
            // decision is made, so status reads that captured the old key fail their recheck.
            sessionRepository.session.collect { session ->
                val currentAccountKey = accountKeyFor(
                    session.isLoggedIn,
                    session.userId,
                )
                val previousAccountKey = observedAccountKey
                observedAccountKey = currentAccountKey
                // A null key, or the same account as before, leaves the UI state untouched,
                // although observedAccountKey has already been overwritten above.
                if (currentAccountKey == null || currentAccountKey == previousAccountKey) return@collect
                val cachedDetail = _uiState.value.videoDetail
                // With no detail loaded there is nothing worth keeping. The generation bump
                // invalidates every pending callback, and the state returns to defaults.
                if (cachedDetail == null) {
                    detailGeneration += 1L
                    statusJob?.cancel()
                    loadJob?.cancel()
                    actionJob?.cancel()
                    relatedJob?.cancel()
                    actionJob = null
                    relatedJob = null
                    _uiState.value = DetailUiState()
                } else if (_uiState.value.favoriteFolderPickerVisible) {
                    // 收藏夹列表属于上一账号；只关闭弹层，不清除视频内容。
                    actionJob?.cancel()
                    actionJob = null
                    _uiState.value = _uiState.value.copy(
                        actionInProgress = false,
                        favoriteFolders = emptyList(),
                        favoriteFoldersLoading = false,
                        favoriteFolderRemovalMode = false,
                        favoriteFolderPickerVisible = false,
                        error = null,
                    )
                    // Re-reads like, coin, favorite and watch-later status for the new account.
                    // This works only because the picker flag was cleared just above;
                    // refreshInteractionStatus returns early while the picker is visible.
                    refreshInteractionStatus()
                } else {
                    refreshInteractionStatus()
                }
            }
        }
    }

    /**
     * Entry point from the UI. Entering the video that is already shown keeps its content and only
     * refreshes interaction status, while any other id starts a full load.
     */
    fun dispatch(action: DetailAction) {
        when (action) {
            is DetailAction.EnterByAid -> {
                if (_uiState.value.videoDetail?.aid == action.aid) {
                    // 同一 aid 已加载详情时只刷新互动状态。
                    refreshInteractionStatus()
                } else {
                    loadDetailByAid(action.aid)
                }
            }
            is DetailAction.Enter -> {
                if (_uiState.value.videoDetail?.bvid == action.bvid) {
                    // 同一内容重新进入只刷新互动状态。
                    refreshInteractionStatus()
                } else {
                    loadDetail(action.bvid)
                }
            }
            is DetailAction.Refresh -> _uiState.value.videoDetail?.let { loadDetail(it.bvid) }
            DetailAction.ToggleLike -> toggleLike()
            // Two is the per-video coin ceiling used here and in confirmCoin. With coinCount at 2
            // the dialog never opens, and a refused check writes its reason into error.
            DetailAction.RequestCoin -> {
                // 已达每个视频的投币上限或上次投币结果未确认时不打开确认框。
                if (ensureInteractionReady() &&
                    !_uiState.value.actionInProgress &&
                    !_uiState.value.coinResultUncertain &&
                    _uiState.value.coinCount < 2
                ) {
                    _uiState.value = _uiState.value.copy(
                        coinConfirmationVisible = true,
                    )
                }
            }
            DetailAction.CancelCoin -> {
                // Ignored while any action is running, so the dialog stays up until the submission
                // settles.
                if (!_uiState.value.actionInProgress) {
                    _uiState.value = _uiState.value.copy(coinConfirmationVisible = false)
                }
            }
            is DetailAction.ConfirmCoin -> confirmCoin(action.number)
            is DetailAction.Play -> Unit
            is DetailAction.ToggleFavorite -> toggleFavorite()
            is DetailAction.FavoriteFolderSelected -> updateFavoriteFolder(action.folderId)
            is DetailAction.DismissFavoriteFolderPicker -> dismissFavoriteFolderPicker()
            is DetailAction.ToggleWatchLater -> toggleWatchLater()
            is DetailAction.RetryRelatedVideos -> _uiState.value.videoDetail?.let { loadRelatedVideos(it, detailGeneration) }
        }
    }

    private fun loadDetail(bvid: String) {
        // 绝不能截获非法输入后留下永久 loading；空标识直接作为可检查错误返回。
        if (bvid.isBlank()) {
            _uiState.value = _uiState.value.copy(loading = false, error = "视频标识为空")
            return
        }
        // The predicate lets the shared loader keep the current detail when the same bvid is
        // loaded again, as Refresh does.
        loadDetail(
            matchesPrevious = { detail -> detail.bvid == bvid },
            fetch = { videoRepository.getDetail(bvid) },
        )
    }

    /**
     * Reads interaction status in two steps: like, coin and favorite first, then watch later. It
     * does nothing while logged out, loading, acting or showing the picker, so it never overwrites
     * state that an action owns.
     */
    private fun refreshInteractionStatus() {
        val detail = _uiState.value.videoDetail ?: return
        val currentState = _uiState.value
        if (!sessionRepository.session.value.isLoggedIn ||
            currentState.loading ||
            currentState.actionInProgress ||
            currentState.favoriteFolderPickerVisible
        ) return
        statusJob?.cancel()
        val myGeneration = detailGeneration
        val accountSource = observedAccountKey
        // Clearing relationLoaded first makes ensureInteractionReady block actions until the new
        // read arrives.
        _uiState.value = currentState.copy(
            relationLoaded = false,
        )
        statusJob = viewModelScope.launch {
            val statusFailure = runCatching {
                val status = accountRepository.getVideoInteractionState(detail.aid)
                // Drops the result if the content was reloaded or the account changed while the
                // request was in flight.
                if (myGeneration != detailGeneration || accountSource != observedAccountKey) return@runCatching
                // Negative coin counts are clamped to 0. watchLaterLoaded is not set here, so
                // watch later stays blocked until the second read succeeds.
                _uiState.value = _uiState.value.copy(
                    isLiked = status.liked,
                    coinCount = status.coinCount.coerceAtLeast(0),
                    isFavorite = status.favorite,
                    relationLoaded = true,
                    coinConfirmationVisible = false,
                    error = null,
                )
                // 稍后再看状态单独读取。
                val watchLaterStatus = accountRepository.isInWatchLater(detail.aid)
                if (myGeneration == detailGeneration &&
                    accountSource == observedAccountKey
                ) {
                    _uiState.value = _uiState.value.copy(
                        watchLaterLoaded = true,
                        isInWatchLater = watchLaterStatus,
                    )
                }
            }.exceptionOrNull()
            // 读取失败时整组关闭互动按钮，不保留可提交状态。
            if (statusFailure != null && statusFailure !is CancellationException && myGeneration == detailGeneration) {
                // A failure in either read clears every interaction flag. For example, if the like
                // status succeeds but the watch-later read throws, the like state just written is
                // reset too.
                _uiState.value = _uiState.value.copy(
                    isLiked = false,
                    coinCount = 0,
                    isFavorite = false,
                    relationLoaded = false,
                    watchLaterLoaded = false,
                    coinConfirmationVisible = false,
                    error = "视频互动状态加载失败：${statusFailure.message ?: "请稍后重试"}",
                )
            }
        }
    }

    private fun loadDetailByAid(aid: Long) {
        // A zero or negative aid only sets an error. The generation is not raised and running jobs
        // are not cancelled.
        if (aid <= 0L) {
            _uiState.value = _uiState.value.copy(loading = false, error = "视频 aid 无效")
            return
        }
        loadDetail(
            matchesPrevious = { detail -> detail.aid == aid },
            fetch = { videoRepository.getDetailByAid(aid) },
        )
    }

    internal fun loadDetail(
        matchesPrevious: (VideoDetail) -> Boolean,
        fetch: suspend () -> VideoDetail,
    ) {
        // Raised before it is captured, so this launch owns the new value and every older job's
        // comparison now fails.
        detailGeneration += 1L
        val myGeneration = detailGeneration
        // 递增 generation 并取消所有旧任务，使它们的过期回调失效。
        statusJob?.cancel()
        loadJob?.cancel()
        actionJob?.cancel()
        relatedJob?.cancel()
        actionJob = null
        // 重新加载同一内容时保留已有详情、推荐与收藏状态。
        val sameContent = _uiState.value.videoDetail?.takeIf(matchesPrevious)
        // Starts from a fresh DetailUiState, so like, coin, relation and error flags reset even
        // for the same content. Reloading the video that is shown keeps its detail, related list,
        // favorite and watch-later values, while a different video starts empty.
        _uiState.value = DetailUiState(
            loading = true,
            videoDetail = sameContent,
            relatedVideos = sameContent?.let { _uiState.value.relatedVideos }.orEmpty(),
            isFavorite = if (sameContent == null) false else _uiState.value.isFavorite,
            isInWatchLater = if (sameContent == null) false else _uiState.value.isInWatchLater,
        )
        loadJob = viewModelScope.launch {
            runCatching {
                fetch()
            }.onSuccess { detail ->
                if (myGeneration != detailGeneration) return@onSuccess
                // The state is rebuilt from defaults again, so the kept related list and favorite
                // flags disappear until the status and related requests below fill them.
                _uiState.value = DetailUiState(
                    videoDetail = detail,
                )
                // Called after the rebuild has cleared loading; it would return early while
                // loading was still true.
                refreshInteractionStatus()
                loadRelatedVideos(detail, myGeneration)
            }.onFailure { error ->
                if (error is CancellationException || myGeneration != detailGeneration) return@onFailure
                // Failure replaces everything with an error-only state, so a failed Refresh also
                // clears the detail that was showing.
                _uiState.value = DetailUiState(error = "视频详情加载失败：${error.message ?: "请稍后重试"}")
            }
        }
    }

    /**
     * myGeneration is passed in rather than read here. A post-load call uses its load's
     * generation, and a retry uses whatever generation is current.
     */
    internal fun loadRelatedVideos(
        detail: VideoDetail,
        myGeneration: Long,
    ) {
        // 无 BVID 时没有可用于推荐 API 的稳定标识；直接清空推荐并把请求状态收敛到终态。
        if (detail.bvid.isBlank()) {
            _uiState.value = _uiState.value.copy(
                relatedVideos = emptyList(),
                relatedVideosLoading = false,
                relatedVideosError = "视频标识不可用，无法加载推荐",
            )
            return
        }
        // 推荐加载独立于详情主数据：显式取消上一个视频的任务，避免慢响应污染当前 generation。
        relatedJob?.cancel()
        // Any previous related list stays visible while the new request runs.
        _uiState.value = _uiState.value.copy(relatedVideosLoading = true, relatedVideosError = null)
        relatedJob = viewModelScope.launch {
            runCatching {
                // Drops cards with a blank bvid or the current video's own bvid, and keeps the
                // first card of each repeated bvid. For example, [A, B, A, self] becomes [A, B].
                val cards = videoRepository.getRelatedVideos(detail.bvid)
                cards
                    .asSequence()
                    .filter { it.bvid.isNotBlank() && it.bvid != detail.bvid }
                    .distinctBy { it.bvid }
                    .toList()
            }.onSuccess { related ->
                if (myGeneration != detailGeneration || _uiState.value.videoDetail?.aid != detail.aid) return@onSuccess
                // Applied only while both the generation and the displayed aid still match this
                // request.
                _uiState.value = _uiState.value.copy(
                    relatedVideos = related,
                    relatedVideosLoading = false,
                    relatedVideosError = null,
                )
            }.onFailure { error ->
                if (error is CancellationException || error !is Exception) throw error
                if (myGeneration != detailGeneration || _uiState.value.videoDetail?.aid != detail.aid) return@onFailure
                _uiState.value = _uiState.value.copy(
                    relatedVideosLoading = false,
                    relatedVideosError = "推荐视频加载失败，请重试",
                )
            }
        }
    }

    /**
     * Opens the folder picker rather than toggling directly, and a video that is already favorited
     * opens it in removal mode. An active actionJob blocks this even when actionInProgress is
     * false, for example while a folder list is still being read.
     */
    private fun toggleFavorite() {
        if (_uiState.value.videoDetail == null) return
        if (!ensureInteractionReady()) return
        if (_uiState.value.actionInProgress) return
        val activeFavoriteJob = actionJob
        if (activeFavoriteJob != null && activeFavoriteJob.isActive) return
        loadFavoriteFoldersForPicker(isRemovalMode = _uiState.value.isFavorite)
    }

    private fun loadFavoriteFoldersForPicker(isRemovalMode: Boolean = false) {
        // Refuses a second folder read, or a read while a submission is running.
        if (_uiState.value.favoriteFoldersLoading || _uiState.value.actionInProgress) return
        val videoSnapshot = _uiState.value.videoDetail ?: return
        val avid = videoSnapshot.aid
        val myGeneration = detailGeneration
        // The picker appears at once with an empty, loading list, and the folders replace that
        // list when the read returns.
        _uiState.value = _uiState.value.copy(
            favoriteFolders = emptyList(),
            favoriteFoldersLoading = true,
            favoriteFolderRemovalMode = isRemovalMode,
            favoriteFolderPickerVisible = true,
            error = null,
        )
        // Kept in actionJob, so dismissing the picker or switching content cancels the read.
        actionJob = viewModelScope.launch {
            runCatching {
                accountRepository.getFavoriteFoldersForVideo(avid)
            }.onSuccess { folders ->
                if (myGeneration != detailGeneration || _uiState.value.videoDetail?.aid != avid) return@onSuccess
                _uiState.value = _uiState.value.copy(
                    favoriteFolders = folders,
                    favoriteFoldersLoading = false,
                    error = null,
                )
            }.onFailure { error ->
                if (error is CancellationException || myGeneration != detailGeneration) return@onFailure
                // A failed read closes the picker and shows the error instead of leaving an empty
                // list open.
                _uiState.value = _uiState.value.copy(
                    favoriteFoldersLoading = false,
                    favoriteFolderPickerVisible = false,
                    error = "创建/选择收藏夹失败：${error.message ?: "请稍后重试"}",
                )
            }
        }
    }

    private fun updateFavoriteFolder(
        folderId: Long,
    ) {
        val detail = _uiState.value.videoDetail ?: return
        if (!sessionRepository.session.value.isLoggedIn) { return }
        // Only folders from the last loaded list are accepted. An unknown folderId is ignored
        // without any error.
        val targetFolder = _uiState.value.favoriteFolders.firstOrNull { it.id == folderId } ?: return
        if (_uiState.value.favoriteFoldersLoading || _uiState.value.actionInProgress) return
        // 收藏夹与当前视频的关系未知时不提交。
        val targetRemovesFromFolder = targetFolder.containsVideo
        if (targetRemovesFromFolder == null) {
            _uiState.value = _uiState.value.copy(error = "此收藏夹关系尚未核实，请重新读取")
            return
        }
        val myGeneration = detailGeneration
        _uiState.value = _uiState.value.copy(
            actionInProgress = true,
            error = null,
        )
        actionJob = viewModelScope.launch {
            runCatching {
                // Receives whether the folder already held the video. Only the second component of
                // the result is used, and it becomes isFavorite.
                performFavoriteUpdate(targetRemovesFromFolder, detail, targetFolder)
            }.onSuccess { (_, stillFavorited) ->
                if (myGeneration != detailGeneration || _uiState.value.videoDetail?.aid != detail.aid) return@onSuccess
                // Success also marks both relation flags as loaded and closes the picker.
                _uiState.value = _uiState.value.copy(
                    isFavorite = stillFavorited,
                    actionInProgress = false,
                    relationLoaded = true,
                    watchLaterLoaded = true,
                    favoriteFolderPickerVisible = false,
                    error = null,
                )
            }.onFailure { error ->
                if (error is CancellationException || myGeneration != detailGeneration) return@onFailure
                // Here targetRemovesFromFolder is non-null, so the flags equal it. A failed
                // removal (true) leaves actions enabled, while a failed add (false) blocks them
                // until status is read again.
                _uiState.value = _uiState.value.copy(
                    actionInProgress = false,
                    relationLoaded = targetRemovesFromFolder != false,
                    watchLaterLoaded = targetRemovesFromFolder != false,
                    favoriteFolderPickerVisible = false,
                    error = "收藏夹操作失败：${error.message ?: "请稍后重试"}",
                )
            }
        }
    }

    private fun dismissFavoriteFolderPicker(
    ) {
        // 提交进行中不允许关闭选择器。
        if (_uiState.value.actionInProgress) return
        // Only a folder read can be cancelled here; a submission sets actionInProgress and is
        // refused above.
        actionJob?.cancel()
        actionJob = null
        _uiState.value = _uiState.value.copy(
            favoriteFoldersLoading = false,
            favoriteFolderRemovalMode = false,
            favoriteFolderPickerVisible = false,
        )
    }

    private fun toggleWatchLater() {
        val detail = _uiState.value.videoDetail ?: return
        // 关系读取未闭合前不能把布尔默认值当作可提交目标。
        if (!ensureInteractionReady(requireWatchLater = true)) return
        if (_uiState.value.actionInProgress) return
        val staleWatchLaterJob = actionJob
        if (staleWatchLaterJob != null && staleWatchLaterJob.isActive) return
        // The target is the inverse of the displayed value. For example, a video shown as saved
        // produces a removal request.
        val desiredState = !_uiState.value.isInWatchLater
        // 捕获当前 generation；过期回调不得改写按钮或错误。
        val myGeneration = detailGeneration
        _uiState.value = _uiState.value.copy(actionInProgress = true, error = null)
        actionJob = viewModelScope.launch {
            try {
                accountRepository.setWatchLater(detail.aid, desiredState)
                // A stale or different-video result is dropped, and the finally block below
                // likewise skips clearing actionInProgress for it.
                if (myGeneration != detailGeneration || _uiState.value.videoDetail?.aid != detail.aid) return@launch
                _uiState.value = _uiState.value.copy(
                    isInWatchLater = desiredState,
                    error = null,
                )
            } catch (error: CancellationException) {
                // Rethrown so that a cancellation caused by a content switch is not reported as an
                // operation error.
                throw error
            } catch (error: Exception) {
                if (myGeneration == detailGeneration && _uiState.value.videoDetail?.aid == detail.aid) {
                    _uiState.value = _uiState.value.copy(
                        error = "稍后再看操作失败：${error.message ?: "请稍后重试"}",
                    )
                }
            } finally {
                // Runs on success, failure and cancellation. The guards stop a superseded job from
                // clearing the flag of a newer video, whose state has already been rebuilt.
                if (myGeneration == detailGeneration && _uiState.value.videoDetail?.aid == detail.aid) {
                    _uiState.value = _uiState.value.copy(actionInProgress = false)
                }
            }
        }
    }

    /**
     * Gated only by actionInProgress. Unlike favorite and watch later, it does not check whether
     * actionJob is still active.
     */
    private fun toggleLike() {
        val detail = _uiState.value.videoDetail ?: return
        if (!ensureInteractionReady()) return
        if (_uiState.value.actionInProgress) return
        // 捕获当前 generation；过期回调不得改写按钮或错误。
        val myGeneration = detailGeneration
        val desiredState = !_uiState.value.isLiked
        _uiState.value = _uiState.value.copy(actionInProgress = true, error = null)
        actionJob = viewModelScope.launch {
            runCatching {
                likeVideo(detail, desiredState)
            }.onSuccess {
                if (myGeneration != detailGeneration || _uiState.value.videoDetail?.aid != detail.aid) return@onSuccess
                _uiState.value = _uiState.value.copy(
                    isLiked = desiredState,
                    actionInProgress = false,
                    relationLoaded = true,
                    error = null,
                )
            }.onFailure { error ->
                if (error is CancellationException || myGeneration != detailGeneration || _uiState.value.videoDetail?.aid != detail.aid) return@onFailure
                // On failure isLiked keeps its previous value, and only the error and the
                // in-progress flag change.
                _uiState.value = _uiState.value.copy(
                    actionInProgress = false,
                    relationLoaded = true,
                    error = "视频操作失败：${error.message ?: "请稍后重试"}",
                )
            }
        }
    }

    private fun confirmCoin(number: Int) {
        val detail = _uiState.value.videoDetail ?: return
        // The allowed range is 1 to 2 minus the coins already given. With 0 coins, 1 or 2 is
        // allowed; with 1 coin, only 1; with 2 coins the range is 1..0, so every number is
        // rejected.
        if (number !in 1..(2 - _uiState.value.coinCount).coerceAtLeast(0)) return
        if (!ensureInteractionReady()) return
        if (!_uiState.value.coinConfirmationVisible || _uiState.value.actionInProgress || _uiState.value.coinResultUncertain) return
        // 捕获当前 generation；过期回调不得改写按钮或错误。
        val myGeneration = detailGeneration
        val targetCoinCount = _uiState.value.coinCount + number
        // coinResultUncertain is set before sending and is not cleared in this method. While it
        // stays set, RequestCoin and confirmCoin refuse any further coin.
        _uiState.value = _uiState.value.copy(
            actionInProgress = true,
            coinResultUncertain = true,
            error = null,
        )
        actionJob = viewModelScope.launch {
            // Sent once with a 15 s limit and read back; a result that cannot be confirmed keeps
            // coinResultUncertain set instead of retrying.
            confirmCoinTimed(myGeneration, targetCoinCount, detail, number)
        }
    }

    /**
     * 任一阻断性互动状态缺失时一律 fail-closed。
     */
    private fun ensureInteractionReady(requireWatchLater: Boolean = false): Boolean {
        // Both checks read one snapshot, and a rejection writes its error into a copy of that
        // snapshot.
        val currentState = _uiState.value
        if (!sessionRepository.session.value.isLoggedIn) {
            // Rejecting an action also writes the reason into error, so a refused tap is
            // visible to the user.
            _uiState.value = currentState.copy(error = "请先登录后再操作")
            return false
        }
        // Watch later relies on its own loaded flag, while every other action needs
        // relationLoaded.
        if (if (requireWatchLater) !currentState.watchLaterLoaded else !currentState.relationLoaded) {
            _uiState.value = currentState.copy(error = "互动状态尚未确认，请刷新后再操作")
            return false
        }
        return true
    }
}
