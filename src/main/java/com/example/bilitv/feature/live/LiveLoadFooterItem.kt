/*
 * Draws the live grid's footer cell. From the current LiveUiState it works out a status message, a
 * chip label, an optional LiveAction and a string key passed to liveScreenSaveAction. LiveFooter
 * wraps the state with rememberUpdatedState and hands it to LiveLoadFooterItem, which reads it
 * during composition. Clicking the chip saves that key for the route, requests append focus when
 * loading more, and then dispatches the action to the view model.
 */
package com.example.bilitv.feature.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.model.LiveRoomListSource
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.ManualAppendFocus

/**
 * Holds the State wrapper rather than a plain value, so every read of ui sees the latest state.
 */
private class LiveLoadFooterItem(
    private val state: State<LiveUiState>,
    private val route: String,
    private val appendFocus: ManualAppendFocus,
    private val appendKeys: List<String>,
    private val viewModel: LiveViewModel,
) : @Composable (LazyGridItemScope) -> Unit {
@Composable
override fun invoke(scope: LazyGridItemScope) {
    val ui by state
    val busy = ui.loading || ui.loadingMore
    // No action is offered while a load is already running.
    val action = when {
        busy -> null
        // An error is checked before hasMore, so a failed append offers Retry rather than
        // LoadMore.
        ui.error != null -> LiveAction.Retry
        ui.hasMore -> LiveAction.LoadMore
        else -> LiveAction.Refresh
    }
    // This key for liveScreenSaveAction hides the scope parameter. An error gives "retry", no
    // error with no more pages gives "refresh", and loadingMore, or hasMore with no error, gives
    // "more".
    val scope = if (!ui.loadingMore && (!ui.hasMore || ui.error != null)) {
        if (ui.error != null) "retry" else "refresh"
    } else {
        "more"
    }
    // loadingMore is checked before loading, so the label reads as appending when both flags are
    // set. An APPEND error gets its own retry label ahead of the general one.
    val label = when {
        ui.loadingMore -> "加载中…"
        ui.loading -> "刷新中…"
        ui.errorType == LiveLoadError.APPEND -> "重试追加页"
        ui.error != null -> "重试本次加载"
        ui.hasMore -> "加载更多直播"
        ui.source == LiveRoomListSource.RECOMMENDATION_SNAPSHOT -> "刷新推荐"
        else -> "刷新分区"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when {
            busy -> {
                Text(
                    text = if (ui.loadingMore) "正在加载更多直播…" else "正在刷新直播…",
                    color = BiliColors.accentPink,
                    fontSize = 14.sp,
                )
            }
            ui.error != null -> {
                Text(
                    text = ui.error.orEmpty(),
                    color = BiliColors.brandRed,
                    fontSize = 14.sp,
                )
            }
            ui.hasMore -> {
                // When more pages are pending, a message appears only if no rooms have loaded yet;
                // otherwise only the chip is shown.
                if (ui.rooms.isEmpty()) {
                    Text(
                        text = "当前页暂无房间，可继续加载",
                        color = BiliColors.textTertiary,
                        fontSize = 13.sp,
                    )
                }
            }
            ui.source == LiveRoomListSource.RECOMMENDATION_SNAPSHOT -> {
                Text(
                    text = "推荐快照，可刷新更新；不代表全部直播",
                    color = BiliColors.textTertiary,
                    fontSize = 12.sp,
                )
            }
            else -> {
                Text(
                    text = if (ui.rooms.isEmpty()) "该分区暂无直播" else "本次分区分页已结束",
                    color = BiliColors.textTertiary,
                    fontSize = 13.sp,
                )
            }
        }

        // Focusing the chip already saves the action key, so the route's saved key follows focus
        // even without a click. A click while busy does nothing because action is null.
        LiveActionChip(
            label = label,
            onFocus = { liveScreenSaveAction(route, scope) },
            onClick = {
                val pending = action ?: return@LiveActionChip
                liveScreenSaveAction(route, scope)
                if (pending == LiveAction.LoadMore) appendFocus.request(appendKeys)
                viewModel.dispatch(pending)
            },
        )
    }
}
}

/**
 * The footer reads the state through rememberUpdatedState, so the chip's label and action always
 * come from the latest LiveUiState.
 */
@Composable
internal fun LazyGridItemScope.LiveFooter(
    state: LiveUiState,
    route: String,
    appendFocus: ManualAppendFocus,
    appendKeys: List<String>,
    viewModel: LiveViewModel,
) {
    val current = rememberUpdatedState(state)
    // The item is invoked directly, with this grid item scope as its argument.
    LiveLoadFooterItem(current, route, appendFocus, appendKeys, viewModel).invoke(this)
}
