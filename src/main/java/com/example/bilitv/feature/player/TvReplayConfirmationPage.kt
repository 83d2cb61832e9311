/*
 * Shows a full-height panel that asks whether to restart playback, with a cancel choice and a
 * confirm choice. While the page is composed, it puts a key handler on the shared input object,
 * and it removes that handler when the page is disposed. Remote keys and clicks both go through
 * confirmSelection. Index 0 only calls onBack, while index 1 calls onConfirm and then onBack. The
 * selected index decides which choice gets the white border.
 */
package com.example.bilitv.feature.player

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TvReplayConfirmationPage(
    input: TvSettingsInput,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This is the highlighted choice, where 0 is cancel and 1 is confirm. It starts on cancel, so
    // a stray OK press keeps the current progress.
    val selected = remember { mutableIntStateOf(0) }
    // This flag is set by the first choice and kept across recompositions, so repeated presses
    // cannot call the callbacks a second time.
    val closed = remember { mutableStateOf(false) }
    // Only the first choice counts; later presses are ignored.
    val confirmSelection = { index: Int ->
        if (!closed.value) {
            closed.value = true
            when (index) {
                // onConfirm runs before onBack, so the restart is requested before the page is
                // closed.
                1 -> { onConfirm(); onBack() }
                else -> onBack()
            }
        }
    }
    // The handler is reassigned after every successful composition, so it always uses the current
    // state and callbacks.
    SideEffect {
        input.handle = { keyCode ->
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Up and down set the index directly instead of stepping it, so repeated
                    // presses keep it within 0..1.
                    selected.intValue = 0
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    selected.intValue = 1
                    true
                }
                // Right is reported as handled but does nothing.
                KeyEvent.KEYCODE_DPAD_RIGHT -> true
                // These keys all take the cancel path, the same as choosing index 0.
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_DPAD_LEFT -> {
                    confirmSelection(0)
                    true
                }
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                    // OK applies the highlighted choice; for example, after a DOWN press it
                    // confirms the restart.
                    confirmSelection(selected.intValue)
                    true
                }
                else -> false
            }
        }
    }
    // The handler is cleared when the page leaves composition or when input changes.
    DisposableEffect(input) { onDispose { input.handle = null } }
    Column(
        modifier =
            modifier
                .fillMaxHeight()
                .background(Color(0xee101217))
                .padding(28.dp)
    ) {
        Text(text = "从头播放？", color = Color.White, fontSize = 26.sp)
        Text(
            text = "确认后将跳转到视频开头。取消可保留当前进度。",
            modifier = Modifier.padding(vertical = 24.dp),
            color = Color(0xffcccccc),
            fontSize = 18.sp,
        )
        // The list order sets the indices: 0 is cancel and 1 is confirm, which matches
        // confirmSelection.
        listOf("取消，继续观看", "确认从头播放").forEachIndexed { index, label ->
            val itemModifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .border(
                        width = if (selected.intValue == index) 2.dp else 0.dp,
                        color =
                            if (selected.intValue == index) {
                                Color.White
                            } else {
                                Color.Transparent
                            },
                        shape = RoundedCornerShape(12.dp),
                    )
                    .focusProperties { canFocus = false }
            // The choices cannot take focus, so remote keys reach this page only through
            // input.handle, while clicks still pick a choice by its index.
            Text(
                text = label,
                modifier =
                    itemModifier
                        .clickable { confirmSelection(index) }
                        .padding(20.dp),
                color = Color.White,
                fontSize = 20.sp,
            )
        }
        // The spacer pushes the key hint to the bottom of the panel.
        Spacer(Modifier.weight(1f))
        Text(
            text = "上下 选择   OK 确认   BACK 取消",
            color = Color(0xffcccccc),
            fontSize = 15.sp,
        )
    }
}
