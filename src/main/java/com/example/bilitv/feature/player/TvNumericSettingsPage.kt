/*
 * Edits the subtitle offset of the TV player settings drawer step by step, with a live preview.
 * numericDraftFor turns the row's numeric option ids into a TvNumericDraft seeded with the offset
 * now applied. TvNumericSettingsPage then owns that draft and installs a key handler on the shared
 * TvSettingsInput. Every step is previewed through onPreview. Confirming invokes the option at the
 * draft index, and cancelling previews the original value again; both leave through onBack, and
 * disposal clears the handler.
 */
package com.example.bilitv.feature.player

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Rows adjusted step by step with a live preview instead of an option list. Only the subtitle
 * offset row is one; its option ids are the offsets in milliseconds.
 */
internal fun numericDraftFor(row: PanelRowDef, state: PlayerUiState): TvNumericDraft? {
    if (row.id != "sub_offset") return null
    // Ids that don't parse as a number are dropped; ids "-500", "0", "500" give values [-500f, 0f,
    // 500f].
    val values = row.optionIds.mapNotNull { it.toFloatOrNull() }
    // With no numeric ids there is nothing to step through, so no draft is made.
    if (values.isEmpty()) return null
    // Kept as the draft's original so that cancelling can preview it again.
    val original = state.subtitleTimeOffsetMs.toFloat()
    // indexOf gives -1 when the applied offset is not one of the values, e.g. 250 against [-500f,
    // 0f, 500f].
    return TvNumericDraft(row.id, values, original, values.indexOf(original))
}

@Composable
internal fun TvNumericSettingsPage(
    row: PanelRowDef,
    draft: TvNumericDraft,
    input: TvSettingsInput,
    onPreview: (TvSettingPreview) -> Unit,
    onVolume: (Int) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on row.id, so the draft is taken from the parameter only when another row is shown; a
    // new draft for the same row keeps the stepped value.
    var current by remember(row.id) { mutableStateOf(draft) }
    // Each step updates the shown value and previews it at once, so the player reflects the draft
    // before anything is saved.
    val step: (TvNumericDraft) -> Unit = { next ->
        current = next
        onPreview(TvSettingPreview(row.id, next.value))
    }
    // Leaving without confirming previews the original value again, so the draft leaves no trace.
    val cancel = {
        onPreview(TvSettingPreview(row.id, draft.original))
        onBack()
    }
    // Runs after every successful composition, so the installed lambda uses this composition's
    // step, cancel and callbacks.
    SideEffect {
        // Returning true marks the key as consumed; false leaves it to whoever called handle.
        input.handle = { keyCode ->
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { step(current.move(1)); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { step(current.move(-1)); true }
                // The 0 key resets through resetOffset and previews the result like any other
                // step.
                KeyEvent.KEYCODE_0 -> { step(current.resetOffset()); true }
                // Right is consumed without effect.
                KeyEvent.KEYCODE_DPAD_RIGHT -> true
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                    // The option at the draft index carries the value; an untouched draft saves nothing.
                    row.options.getOrNull(current.index)?.second?.invoke()
                    // No preview of the original follows a confirm, so the previewed value stays
                    // in place.
                    onBack()
                    true
                }
                // Back, menu, info and left all cancel, which previews the original value before
                // leaving.
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_DPAD_LEFT -> {
                    cancel()
                    true
                }
                // Volume keys are reported and still left to the system.
                KeyEvent.KEYCODE_VOLUME_UP -> { onVolume(1); false }
                KeyEvent.KEYCODE_VOLUME_DOWN -> { onVolume(-1); false }
                else -> false
            }
        }
    }
    // Keyed on input; once the page leaves composition its handler stops receiving keys.
    DisposableEffect(input) { onDispose { input.handle = null } }
    Column(
        modifier
            .fillMaxHeight()
            .background(Color(0xEE101217))
            .padding(horizontal = 22.dp, vertical = 28.dp)
    ) {
        // The title is cut at the first " ·"; a title without it is shown whole.
        Text(row.title.substringBefore(" ·"), color = Color.White, fontSize = 26.sp)
        row.helpText?.let {
            Text(it, color = Color(0xFFCCCCCC), fontSize = 15.sp, modifier = Modifier.padding(vertical = 10.dp))
        }
        // Shows the option label at the draft index. When there is none, as with index -1, the
        // value is shown in seconds, so -1500 reads "-1.5秒".
        Text(
            row.options.getOrNull(current.index)?.first ?: "${current.value / 1000f}秒",
            color = Color.White,
            fontSize = 30.sp,
            modifier = Modifier.padding(vertical = 28.dp),
        )
        // The weighted spacer pushes the key hint to the bottom of the page.
        Spacer(Modifier.weight(1f))
        Text("上下 调整   0 归零   OK 确认   BACK 取消", color = Color(0xFFCCCCCC), fontSize = 13.sp)
    }
}
