/*
 * Moves focus into the filter panel only while it is open, and does nothing when it is closed.
 */
package com.example.bilitv.feature.category

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

/** 筛选面板打开时，等下一帧再请求焦点。 */
internal suspend fun CoroutineScope.focusPanelWhenOpen(
    state: State<CategoryUiState>,
    panelFocus: FocusRequester
) {
    // Returns at once when the panel is closed, without waiting for a frame.
    if (!state.value.filterPanelOpen) return
    withFrameNanos {}
    // runCatching stops a failing requestFocus, such as one on a requester not yet attached, from
    // reaching the caller.
    runCatching { panelFocus.requestFocus() }
}
