/*
 * Shows a follow or unfollow chip for creator mid, driven by CreatorFollowViewModel's state flow,
 * plus an error line and an unfollow confirmation dialog. enter(mid) runs first, the chip calls
 * toggle, and while confirmUnfollow is set the dialog calls confirm or cancel.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.TvDialogButton

@Composable
fun CreatorFollowControls(
    mid: Long,
    model: CreatorFollowViewModel = hiltViewModel(),
) {
    val state by model.uiState.collectAsState()
    // Keyed on mid, so only a new creator id runs enter again.
    LaunchedEffect(mid) { model.enter(mid) }
    // Only the chip is hidden on one's own space; the error and dialog still render.
    if (!state.ownSpace) {
        // Order matters: busy wins over everything, then logged-out; a null following falls
        // through to the retry label.
        val label = when {
            state.busy -> "正在核实关注…"
            !state.loggedIn -> "登录后关注"
            state.following == true -> "已关注 · 取消关注"
            state.following == false -> "关注 UP 主"
            else -> "重试关注状态"
        }
        CreatorActionChip(label, selected = state.following == true, onClick = { model.toggle() })
    }
    state.error?.let { Text(it, color = BiliColors.brandRed) }
    if (state.confirmUnfollow) {
        // Remembered so the same requester survives recompositions while the dialog stays open.
        val keepFocus = remember { FocusRequester() }
        AlertDialog(
            onDismissRequest = model::cancel,
            confirmButton = { TvDialogButton("取消关注", model::confirm) },
            dismissButton = {
                TvDialogButton("保留关注", model::cancel, Modifier.focusRequester(keepFocus))
                // Runs in the dialog window's own composition, once the button there is attached,
                // and moves focus to the safe choice.
                LaunchedEffect(Unit) { withFrameNanos { }; keepFocus.requestFocus() }
            },
            title = { Text("取消关注？") },
            text = { Text("确定要取消关注这位 UP 主吗？") },
            containerColor = BiliColors.surfaceDeep,
            titleContentColor = BiliColors.textPrimary,
            textContentColor = BiliColors.textPrimary,
        )
    }
}
