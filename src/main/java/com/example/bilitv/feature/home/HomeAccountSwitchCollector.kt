/*
 * Watches session emissions and resets the home state when the checkpoint account key changes. The
 * emitted session itself is not read; the key comes from sessionRepository. The first key seen
 * over a null activeAccountKey is only recorded, while a later change counts as a switch that
 * discards feed and category state. Continue-watching reloads on every change.
 */
package com.example.bilitv.feature.home

import com.example.bilitv.core.model.UserSession
import kotlinx.coroutines.flow.FlowCollector

internal class HomeAccountSwitchCollector(private val viewModel: HomeViewModel) : FlowCollector<UserSession?> {
    override suspend fun emit(value: UserSession?) {
        with(viewModel) {
            val accountKey = sessionRepository.checkpointAccountKey()
            // Repeated emissions for the same account end here, so nothing reloads.
            if (accountKey == activeAccountKey) return

            // Checked before the key is overwritten; otherwise a switch could not be told apart
            // from the first login.
            val hadPreviousAccount = activeAccountKey != null
            activeAccountKey = accountKey
            if (hadPreviousAccount) {
                feedGeneration++
                feedJob?.cancel()
                categoryGeneration++
                categoryJob?.cancel()
                categoryRetry = null
                // Repository and cached home state are dropped along with the jobs so data from
                // the old account is not reused.
                homeRepository.invalidateAccountFeed()
                HomeStateCache.clear()
            }
            _uiState.value = _uiState.value.copy(
                accountKey = accountKey,
                feedPaging = if (hadPreviousAccount) emptyMap() else _uiState.value.feedPaging,
                appendedFeedItems = if (hadPreviousAccount) emptyMap() else _uiState.value.appendedFeedItems,
                sections = if (hadPreviousAccount) emptyList() else _uiState.value.sections,
                categoryItems = if (hadPreviousAccount) emptyList() else _uiState.value.categoryItems,
                categoryNextKey = if (hadPreviousAccount) null else _uiState.value.categoryNextKey,
                categoryHasMore = if (hadPreviousAccount) false else _uiState.value.categoryHasMore,
                categoryLoadingMore = if (hadPreviousAccount) false else _uiState.value.categoryLoadingMore,
                categoryAppendError = if (hadPreviousAccount) null else _uiState.value.categoryAppendError,
                categoryRequiresManualContinuation = if (hadPreviousAccount) false else _uiState.value.categoryRequiresManualContinuation,
                loading = if (hadPreviousAccount) false else _uiState.value.loading,
                error = if (hadPreviousAccount) null else _uiState.value.error
            )
            loadContinueWatching(accountKey)
            // Content is reloaded only after a switch, and only once the home screen has been
            // entered.
            if (hadPreviousAccount && hasEnteredHome) {
                // The ids recommend and popular go through the home feed; any other id loads that
                // category.
                if (_uiState.value.selectedCategoryId in setOf("recommend", "popular")) {
                    loadHomeFeed()
                } else {
                    loadCategory(_uiState.value.selectedCategoryId)
                }
            }
        }
    }
}
