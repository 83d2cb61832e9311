/*
 * Grid item for the list footer that maps its loading flags, error and item keys onto
 * CreatorListStatus. It turns that composable's retry, more and refresh callbacks into
 * UpSpaceAction dispatches.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.example.bilitv.core.ui.ManualAppendFocus

internal class CreatorListStatusItem(
    private val loading: Boolean,
    private val loadingMore: Boolean,
    private val hasMore: Boolean,
    private val error: String?,
    private val keys: List<String>,
    private val manual: Boolean,
    private val state: UpSpaceUiState,
    private val dispatch: (UpSpaceAction) -> Unit,
    private val appendFocus: ManualAppendFocus
) : LazyGridItemContent {
    @Composable
    override fun LazyGridItemScope.Content() {
        // isEmpty comes from keys, and the empty label depends on the tab. On more, the current
        // keys go to appendFocus before LoadMore is dispatched.
        CreatorListStatus(
            loading = loading,
            loadingMore = loadingMore,
            hasMore = hasMore,
            error = error,
            isEmpty = keys.isEmpty(),
            manualLoadRequired = manual,
            emptyLabel = if (state.tab == UpSpaceTab.VIDEOS) "该 UP 主暂无公开投稿" else "该 UP 主暂无公开合集或系列",
            onRetry = { dispatch(UpSpaceAction.Retry) },
            onMore = {
                appendFocus.request(keys)
                dispatch(UpSpaceAction.LoadMore)
            },
            onRefresh = { dispatch(UpSpaceAction.Refresh) }
        )
    }
}
