/*
 * Renders the content area of the dynamic page as one of four exclusive views, chosen in order: a
 * loading label, an error with a retry control, an empty message with an optional load-more
 * control, or the video grid. Loading and error only replace the grid while there are no items;
 * once items exist, errors and manual load-more appear as footers inside the grid. Clicks go out
 * as DynamicAction values dispatched to viewModel. Grid helpers read state through a holder rather
 * than the raw value.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.ManualAppendFocus
import com.example.bilitv.core.ui.tvFocusable
import com.example.bilitv.core.ui.adaptiveVideoGridCells

/**
 * 动态页视频内容面板：加载、错误、空状态与视频网格。
 */
@Composable
internal fun DynamicVideoPane(
    modifier: Modifier,
    gridState: LazyGridState,
    uiState: DynamicUiState,
    focusRoute: String,
    onNavigate: (String) -> Unit,
    appendFocus: ManualAppendFocus,
    appendKeys: List<String>,
    viewModel: DynamicViewModel,
    contentRetryInteractionSource: MutableInteractionSource,
    emptyLoadInteractionSource: MutableInteractionSource,
    focusRequesters: SnapshotStateMap<String, FocusRequester>,
) {
    // The holder always yields the latest uiState, so the title, cells and footers read current
    // values through it rather than a snapshot captured when they were built.
    val uiStateHolder = rememberUpdatedState(uiState)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        when {
            // Checked first, so an initial load with no items shows this label even if an older
            // error is still set.
            uiState.loading && uiState.items.isEmpty() ->
                Text(
                    text = "加载中...",
                    color = BiliColors.AccentPink,
                    fontSize = 18.sp,
                    modifier = Modifier.align(Alignment.Center),
                )

            // The error replaces the whole pane only when there are no items. With items, the grid
            // stays and ContentRetryFooter shows the error instead.
            uiState.error != null && uiState.items.isEmpty() ->
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The elvis only satisfies the type checker, because this branch is reached
                    // only when error is non-null.
                    Text(uiState.error ?: "", color = BiliColors.BrandRed, fontSize = 16.sp)
                    Spacer(Modifier.height(12.dp))
                    // remember keyed on viewModel keeps the same click lambda across
                    // recompositions until viewModel changes.
                    Text(
                        text = "按确认重试",
                        color = BiliColors.BrandRed,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .tvFocusable(
                                interactionSource = contentRetryInteractionSource,
                                onClick = remember(viewModel) { { viewModel.dispatch(DynamicAction.RetryContent) } },
                                cornerRadius = 6.dp,
                            )
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }

            // Reached when nothing is loading and there is no error but the list is empty, for
            // example after a filter returns zero items.
            uiState.items.isEmpty() ->
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A positive selectedUpMid picks the per-UP message. At 0 the general empty
                    // message is shown.
                    Text(
                        if (uiState.selectedUpMid > 0L) "该 UP 暂无投稿" else "暂无视频动态",
                        color = BiliColors.TextSecondary,
                        fontSize = 16.sp,
                    )
                    // The load-more control appears only while hasMore is true. Its label switches
                    // to the in-progress text while loadingMore is set, but it stays clickable.
                    if (uiState.hasMore) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = if (uiState.loadingMore) "继续加载中..." else "继续加载",
                            color = BiliColors.AccentPink,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .tvFocusable(
                                    interactionSource = emptyLoadInteractionSource,
                                    onClick = remember(appendFocus, appendKeys, viewModel) {
                                        {
                                            // appendFocus receives the append keys before the load
                                            // action is dispatched, so the request is already in
                                            // place when the load begins.
                                            appendFocus.request(appendKeys)
                                            viewModel.dispatch(DynamicAction.LoadMoreContent)
                                        }
                                    },
                                    cornerRadius = 6.dp,
                                )
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                        )
                    }
                }

            else ->
                LazyVerticalGrid(
                    columns = adaptiveVideoGridCells(),
                    state = gridState,
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The title is the first grid entry and gets the holder so it reads the latest
                    // state.
                    VideoPaneTitle(uiStateHolder)
                    // Each key comes from upSpaceVideoKey. requireNotNull throws if any item has
                    // no key, so every item passed in must produce a non-null key.
                    itemsIndexed(
                        uiState.items,
                        key = { _, item -> requireNotNull(upSpaceVideoKey(item)) },
                    ) { index, item ->
                        VideoGridItemContent(
                            items = uiState.items,
                            focusRoute = focusRoute,
                            uiState = uiStateHolder,
                            gridState = gridState,
                            onNavigate = onNavigate,
                            focusRequesters = focusRequesters,
                        )(this, index)
                    }
                    // This footer reuses emptyLoadInteractionSource. That is safe to share because
                    // the empty-state branch and the grid are never shown together.
                    if (uiState.hasMore && uiState.manualLoadMoreRequired) {
                        EmptyLoadFooter(
                            source = emptyLoadInteractionSource,
                            appendFocus = appendFocus,
                            appendKeys = appendKeys,
                            viewModel = viewModel,
                            uiState = uiStateHolder,
                        )
                    }
                    // An error that arrives while items are already shown appears as a trailing
                    // retry footer, so the loaded items stay visible.
                    if (uiState.error != null) {
                        ContentRetryFooter(
                            source = contentRetryInteractionSource,
                            viewModel = viewModel,
                            uiState = uiStateHolder,
                        )
                    }
                }
        }
    }
}
