/*
 * Keeps the account screen's list state for the signed-in user and fills it from
 * AccountRepository, one selected tab at a time, with its first page and any later pages. The
 * session collector in init clears the state when the user changes or logs out, and starts a first
 * load. dispatch turns screen actions into loadData, loadMore or a favorite-folder switch. Only
 * one load runs at a time in loadJob, and each started load cancels the one before it. A result is
 * applied only if the generation, tab and user captured at launch still match, and consumed page
 * cursors are tracked so a repeating cursor is reported instead of looping.
 */
package com.example.bilitv.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.FavoriteFolder
import com.example.bilitv.core.model.PageResult
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MineViewModel @Inject constructor(
    private val sessionRepository: SessionRepository,
    private val accountRepository: AccountRepository
) : ViewModel() {

    /**
     * Single source of screen state; every step writes a copy of the current value, so fields not
     * named in a copy keep their previous values.
     */
    private val _uiState = MutableStateFlow(MineUiState())
    val uiState: StateFlow<MineUiState> = _uiState.asStateFlow()

    /**
     * Makes setInitialType act only on its first call.
     */
    private var initialTypeApplied = false
    private var loadJob: Job? = null
    // Bumped for every new load so that results of superseded requests are dropped.
    private var loadGeneration = 0L
    /**
     * Allows one automatic retry after a failed first-page load with no items showing; cleared
     * again on success or on a failure that is reported.
     */
    private var autoRetryUsed = false
    /**
     * Last user id seen from the session; loads capture it at launch and drop their result if it
     * has changed.
     */
    private var currentUserId: String? = null
    /**
     * Cursors already requested by loadMore since the last successful first-page load; a page
     * pointing back to one of these is rejected.
     */
    private val consumedPageKeys = mutableSetOf<String>()

    init {
        viewModelScope.launch {
            sessionRepository.session.collect { session ->
                val userChanged = currentUserId != session.userId
                // Read before the update below so a switch from logged out to logged in can be
                // detected.
                val previousLoggedIn = _uiState.value.isLoggedIn
                currentUserId = session.userId
                // Bumping the generation and cancelling the job here makes any in-flight result
                // stale, so a previous user's items cannot land after the reset.
                if (userChanged || !session.isLoggedIn) {
                    loadGeneration += 1
                    loadJob?.cancel()
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        items = emptyList(),
                        lastLoadedAtEpochMs = 0L,
                        favoriteFolders = emptyList(),
                        selectedFavoriteFolderId = 0L,
                        loadingMore = false,
                        nextPageKey = null,
                        hasMore = false,
                        error = null
                    )
                }
                _uiState.value = _uiState.value.copy(
                    isLoggedIn = session.isLoggedIn,
                    accountKey = sessionRepository.checkpointAccountKey(),
                    userName = session.userName
                )
                // Loads only on a new user or a fresh login; a repeated emission for the same
                // logged-in user leaves the list alone.
                if (session.isLoggedIn && (userChanged || !previousLoggedIn)) {
                    loadData(preserveExistingPage = false, refreshFavoriteFolders = true)
                }
            }
        }
    }

    fun setInitialType(type: String) {
        // An unknown type falls back to History.
        val resolvedTab = MineTab.entries.firstOrNull { it.type == type } ?: MineTab.History
        if (!initialTypeApplied) {
            initialTypeApplied = true
            val changed = _uiState.value.selectedTab != resolvedTab
            // If the tab already matches, nothing is loaded here; the first load then comes from
            // the session collector or an Enter action.
            if (changed) {
                _uiState.value = _uiState.value.copy(
                    selectedTab = resolvedTab,
                    items = emptyList(),
                    loadingMore = false,
                    nextPageKey = null,
                    hasMore = false,
                    error = null,
                    lastLoadedAtEpochMs = 0L
                )
                loadData(preserveExistingPage = false, refreshFavoriteFolders = true)
            }
        }
    }

    /**
     * Enter and Refresh keep the current page visible while reloading, whereas a tab change starts
     * from an empty list.
     */
    fun dispatch(action: MineAction) {
        when (action) {
            is MineAction.Enter,
            is MineAction.Refresh -> loadData(preserveExistingPage = true, refreshFavoriteFolders = true)
            is MineAction.LoadMore -> loadMore()
            is MineAction.Login -> Unit
            is MineAction.TabChanged -> {
                if (_uiState.value.selectedTab != action.tab) {
                    _uiState.value = _uiState.value.copy(
                        selectedTab = action.tab,
                        items = emptyList(),
                        loadingMore = false,
                        nextPageKey = null,
                        hasMore = false,
                        error = null,
                        lastLoadedAtEpochMs = 0L
                    )
                }
                // Runs even when the tab is unchanged, so selecting the current tab again reloads
                // its first page from scratch.
                loadData(preserveExistingPage = false, refreshFavoriteFolders = true)
            }
            is MineAction.FavoriteFolderChanged -> loadFavoriteFolder(action.folderId)
        }
    }

    /**
     * Fetches the first page of the selected tab, replacing items on success. Tab, user and folder
     * are captured before launching so the stale checks compare against the request as made, not
     * against later state.
     */
    private fun loadData(preserveExistingPage: Boolean = false, refreshFavoriteFolders: Boolean = true) {
        loadGeneration += 1
        val generation = loadGeneration
        val tab = _uiState.value.selectedTab
        val userId = currentUserId
        val requestedFolderId = _uiState.value.selectedFavoriteFolderId
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Checked inside the coroutine, so a logout between dispatch and launch clears the
            // list instead of calling the repository.
            if (!_uiState.value.isLoggedIn) {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    items = emptyList(),
                    loadingMore = false,
                    nextPageKey = null,
                    hasMore = false
                )
                return@launch
            }
            // With preserveExistingPage the old items, cursor and hasMore stay visible under the
            // loading flag until the new page replaces them.
            _uiState.value = _uiState.value.copy(
                loading = true,
                error = null,
                items = if (preserveExistingPage) _uiState.value.items else emptyList(),
                loadingMore = false,
                nextPageKey = if (preserveExistingPage) _uiState.value.nextPageKey else null,
                hasMore = if (preserveExistingPage) _uiState.value.hasMore else false
            )
            try {
                var folders: List<FavoriteFolder> = _uiState.value.favoriteFolders
                var folderId = requestedFolderId
                // These tabs need the user id; wait until the session provides one.
                if (currentUserId.isNullOrBlank() && tab in listOf(MineTab.Bangumi, MineTab.Drama, MineTab.Likes)) {
                    _uiState.value = _uiState.value.copy(
                        loading = true,
                        loadingMore = false,
                        error = null
                    )
                    // Leaves loading set to true; a later session emission with a new user id
                    // reaches loadData again through the init collector.
                    return@launch
                }
                // The folder list is fetched first because the page request needs a folder id.
                if (tab == MineTab.Favorites) {
                    if (refreshFavoriteFolders || folders.isEmpty()) {
                        folders = accountRepository.getFavoriteFolders()
                    }
                    // Keeps the requested folder if it still exists, else the first folder, else
                    // 0. Example: requested 7 with folders [3, 5] resolves to 3; with no folders
                    // it resolves to 0 and the page below is empty.
                    folderId = folders.firstOrNull { it.id == requestedFolderId }?.id ?: folders.firstOrNull()?.id ?: 0L
                    // Checked after the suspend call so a superseded request does not overwrite
                    // the folder list.
                    if (generation != loadGeneration || tab != _uiState.value.selectedTab || userId != currentUserId) return@launch
                    _uiState.value = _uiState.value.copy(
                        favoriteFolders = folders,
                        selectedFavoriteFolderId = folderId,
                        items = if (folderId == requestedFolderId) _uiState.value.items else emptyList(),
                        nextPageKey = if (folderId == requestedFolderId) _uiState.value.nextPageKey else null,
                        hasMore = if (folderId == requestedFolderId) _uiState.value.hasMore else false
                    )
                }
                val page = when (tab) {
                    MineTab.History -> accountRepository.getHistoryPage()
                    // Folder id 0 means no folder was found, so an empty final page is used
                    // instead of a request.
                    MineTab.Favorites -> if (folderId > 0L) accountRepository.getFavoritesPage(folderId) else PageResult(emptyList(), null, false)
                    // Watch later arrives as one list, so it is wrapped as a single page with no
                    // cursor and hasMore false, which also keeps loadMore from running on this
                    // tab.
                    MineTab.WatchLater -> PageResult(accountRepository.getWatchLater(), null, false)
                    MineTab.Bangumi -> accountRepository.getBangumiFollowPage(
                        requireNotNull(currentUserId) { "Required value was null." },
                        type = 1
                    )
                    MineTab.Drama -> accountRepository.getBangumiFollowPage(
                        requireNotNull(currentUserId) { "Required value was null." },
                        type = 2
                    )
                    MineTab.Likes -> accountRepository.getLikedVideosPage(
                        requireNotNull(currentUserId) { "Required value was null." }
                    )
                }
                // Same stale check as for folders: a newer load, a tab switch or a user change
                // since launch discards this page.
                if (generation != loadGeneration || tab != _uiState.value.selectedTab || userId != currentUserId) return@launch
                // A page claiming more items without a cursor throws here and is handled by the
                // generic catch below as a failure.
                check(!page.hasMore || !page.nextKey.isNullOrBlank()) { "列表声明有后续内容，但缺少分页游标" }
                // A new first page restarts paging, so earlier consumed cursors no longer apply.
                consumedPageKeys.clear()
                autoRetryUsed = false
                // contentRevision increments on each successful first page; an empty final page
                // sets an empty-content message rather than a null error.
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    items = page.items,
                    contentRevision = _uiState.value.contentRevision + 1,
                    lastLoadedAtEpochMs = System.currentTimeMillis(),
                    favoriteFolders = if (tab == MineTab.Favorites) folders else _uiState.value.favoriteFolders,
                    selectedFavoriteFolderId = if (tab == MineTab.Favorites) folderId else _uiState.value.selectedFavoriteFolderId,
                    nextPageKey = page.nextKey,
                    hasMore = page.hasMore,
                    error = if (page.items.isEmpty() && !page.hasMore) "暂无内容" else null
                )
            } catch (error: CancellationException) {
                // When loadData or loadMore cancels this job the generation has already moved on,
                // so the interrupted message is shown only when the current load itself is
                // cancelled.
                if (generation == loadGeneration && tab == _uiState.value.selectedTab && userId == currentUserId) {
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        loadingMore = false,
                        error = "列表加载已中断，请重试"
                    )
                }
                // Rethrown so coroutine cancellation keeps propagating.
                throw error
            } catch (error: Exception) {
                if (generation != loadGeneration) return@launch
                // The first failure with nothing on screen schedules one reload after 900 ms
                // instead of showing an error; a second failure falls through and is reported.
                if (!autoRetryUsed && _uiState.value.items.isEmpty()) {
                    autoRetryUsed = true
                    viewModelScope.launch {
                        delay(900)
                        // Skipped if another load started or the tab changed during the delay.
                        if (generation != loadGeneration || tab != _uiState.value.selectedTab) return@launch
                        loadData(preserveExistingPage = false, refreshFavoriteFolders = true)
                    }
                    return@launch
                }
                autoRetryUsed = false
                // Only a refresh that kept its items shows the retained-content message; otherwise
                // the plain failure message is used.
                val retainsContent = preserveExistingPage && _uiState.value.items.isNotEmpty()
                val failureMessage = if (retainsContent) {
                    "刷新失败，已保留当前内容：${error.message ?: "请重试"}"
                } else {
                    "加载失败: ${error.message}"
                }
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = failureMessage
                )
            }
        }
    }

    /**
     * Appends the next page using nextPageKey. It does not bump loadGeneration, so a later
     * loadData both cancels it and makes its result stale.
     */
    private fun loadMore() {
        val current = _uiState.value
        val cursor = current.nextPageKey ?: return
        // Blocks paging while logged out, after the last page, or while a first-page or append
        // load is running.
        if (!current.isLoggedIn || !current.hasMore || current.loading || current.loadingMore) return
        val generation = loadGeneration
        val tab = current.selectedTab
        val folderId = current.selectedFavoriteFolderId
        val userId = currentUserId
        _uiState.value = current.copy(loadingMore = true, error = null)
        // Shares loadJob with loadData, so a later loadData or session reset cancels this append.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val page = when (tab) {
                    MineTab.History -> accountRepository.getHistoryPage(cursor)
                    MineTab.Favorites -> accountRepository.getFavoritesPage(folderId, cursor)
                    MineTab.WatchLater -> return@launch
                    MineTab.Bangumi -> accountRepository.getBangumiFollowPage(userId.orEmpty(), type = 1, pageKey = cursor)
                    MineTab.Drama -> accountRepository.getBangumiFollowPage(userId.orEmpty(), type = 2, pageKey = cursor)
                    MineTab.Likes -> accountRepository.getLikedVideosPage(userId.orEmpty(), cursor)
                }
                // The folder is also compared, so switching folders during the request discards
                // the page.
                if (generation == loadGeneration && tab == _uiState.value.selectedTab && folderId == _uiState.value.selectedFavoriteFolderId && userId == currentUserId) {
                    // Items whose mineFocusKey is already present are dropped; because the set
                    // grows as it filters, duplicates within the new page are dropped too.
                    val existingKeys = _uiState.value.items.mapTo(mutableSetOf()) { mineFocusKey(it) }
                    val uniqueItems = page.items.filter { existingKeys.add(mineFocusKey(it)) }
                    // The cursor must move forward. Example: with cursors "a" and "b" consumed, a
                    // page with hasMore and nextKey "a" fails here and is reported by the generic
                    // catch, keeping the existing items.
                    check(!page.hasMore || (!page.nextKey.isNullOrBlank() && page.nextKey != cursor && page.nextKey !in consumedPageKeys)) { "分页游标未前进，请重试或刷新" }
                    consumedPageKeys += cursor
                    // hasMore stays true only when a non-null cursor came with it.
                    _uiState.value = _uiState.value.copy(
                        loadingMore = false,
                        items = _uiState.value.items + uniqueItems,
                        nextPageKey = page.nextKey.takeIf { page.hasMore },
                        hasMore = page.hasMore && page.nextKey != null,
                        error = null
                    )
                }
            } catch (error: CancellationException) {
                if (generation == loadGeneration && tab == _uiState.value.selectedTab && folderId == _uiState.value.selectedFavoriteFolderId && userId == currentUserId) {
                    _uiState.value = _uiState.value.copy(
                        loadingMore = false,
                        error = "追加加载已中断，现有内容已保留，请重试"
                    )
                }
                throw error
            } catch (error: Exception) {
                // Only the newest generation reports the failure; existing items are left
                // untouched.
                if (generation != loadGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    loadingMore = false,
                    error = "追加加载失败，现有内容已保留：${error.message ?: "请重试"}"
                )
            }
        }
    }

    /**
     * Ignores requests outside the Favorites tab, for unknown folder ids, or for the folder
     * already shown.
     */
    private fun loadFavoriteFolder(folderId: Long) {
        if (_uiState.value.selectedTab != MineTab.Favorites) return
        if (_uiState.value.favoriteFolders.none { it.id == folderId }) return
        if (folderId == _uiState.value.selectedFavoriteFolderId) return
        _uiState.value = _uiState.value.copy(
            selectedFavoriteFolderId = folderId,
            items = emptyList(),
            lastLoadedAtEpochMs = 0L,
            error = null
        )
        // The folder list is reused rather than fetched again; loadData still fetches it if the
        // list is empty.
        loadData(preserveExistingPage = false, refreshFavoriteFolders = false)
    }
}
