/*
 * After request(), watches the keys and loading flag and sends focus to the first key missing from
 * the snapshot. The state is remembered per route and boundary, and disposing it while a request
 * is pending calls finish so the shared flag is cleared.
 */
package com.example.bilitv.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos

val LocalManualAppendFocusPending: ProvidableCompositionLocal<MutableState<Boolean>?> =
    staticCompositionLocalOf { null }

/**
 * 观察提交后请求加载状态，并把焦点移动到第一条新追加项（或判断“无新内容”后停止）。
 */
@Composable
fun rememberManualAppendFocus(
    route: String,
    keys: List<String>,
    isLoading: Boolean,
    onNewItem: suspend (String, Int) -> Unit,
): ManualAppendFocus {
    val boundary = LocalManualAppendFocusPending.current
    val state = remember(route, boundary) { ManualAppendFocus(boundary) }
    DisposableEffect(state) {
        onDispose { if (state.previous != null) state.finish() }
    }

    // The running effect always calls the latest callback, without restarting when the lambda
    // changes.
    val currentOnNewItem = rememberUpdatedState(onNewItem)
    LaunchedEffect(route, keys, isLoading, state.previous) {
        val snapshot = state.previous ?: return@LaunchedEffect
        // A pass with no new key finishes only after loading has been seen. Otherwise the pass
        // right after request(), which runs before loading starts, would end the hand-off early.
        if (isLoading) state.observedLoading = true
        val index = firstAppendedIndex(snapshot, keys)
        if (index < 0) {
            if (!isLoading && state.observedLoading) state.finish()
            return@LaunchedEffect
        }

        // 等待一帧，让新追加的条目进入组合后再请求焦点。
        withFrameNanos {}
        // Passes the new key and its position in the current list.
        currentOnNewItem.value(keys[index], index)
        state.finish()
    }

    return state
}

/**
 * With previous {a,b} and current [a,b,c], the result is 2. It is -1 when every key is old or the
 * list is empty.
 */
fun firstAppendedIndex(
    previous: Set<String>,
    current: List<String>,
): Int = current.indexOfFirst { it !in previous }
