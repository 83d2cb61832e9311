/*
 * Shows a TV remote-driven editor for one list of danmaku blocked words, the exact-match list or
 * the contains list depending on `exact`. The saved list from `PlayerUiState` seeds an editable
 * draft, and the draft is shown as one row per word followed by add, save and cancel rows. D-pad
 * keys reach the page through `input.handle`, which moves a `TvInteractionFocus` over the row keys
 * or triggers the same `click` that row taps use. Adding opens a dialog whose text field feeds
 * `DanmakuKeywordRules.normalize`. Saving calls `onSave` and then waits on the state's saving id
 * and errors before it leaves or reports a problem.
 */
package com.example.bilitv.feature.player

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.bilitv.core.model.DanmakuKeywordRules

/**
 * `onSave` returns whether a save was submitted, and that result becomes `pendingSave`. Every
 * `rememberSaveable` below is keyed on `exact`, so switching lists resets the draft, focus and
 * dialog state.
 */
@Composable
fun TvKeywordRulesPage(
    exact: Boolean,
    state: PlayerUiState,
    input: TvSettingsInput,
    onSave: (Boolean, List<String>) -> Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // An absent `playbackDefaults` yields an empty list, so the draft can start empty until
    // defaults arrive.
    val saved = (if (exact) {
        state.playbackDefaults?.danmakuExactBlockedWords
    } else {
        state.playbackDefaults?.danmakuContainsBlockedWords
    }).orEmpty()
    // The draft is saved as a plain string list, so it survives configuration changes and process
    // recreation separately from `saved`.
    var draft by rememberSaveable(
        exact,
        stateSaver = listSaver<List<String>, String>(
            save = { it },
            restore = { it.toList() }
        )
    ) {
        mutableStateOf(saved)
    }
    // `initialized` starts true only if defaults were already loaded at first composition;
    // otherwise the effect below fills the draft once.
    var initialized by rememberSaveable(exact) {
        mutableStateOf(state.playbackDefaults != null)
    }
    // A null focus id is stored as an empty string and restored as null, because the saver list
    // holds an id and a fallback index.
    var focus by rememberSaveable(
        exact,
        stateSaver = listSaver<TvInteractionFocus, Any>(
            save = { listOf(it.id.orEmpty(), it.fallbackIndex) },
            restore = { TvInteractionFocus((it[0] as String).ifEmpty { null }, it[1] as Int) }
        )
    ) { mutableStateOf(TvInteractionFocus()) }
    var entering by rememberSaveable(exact) { mutableStateOf(false) }
    var inputWord by rememberSaveable(exact) { mutableStateOf("") }
    var validationMessage by rememberSaveable(exact) { mutableStateOf<String?>(null) }
    // Defaults count as ready only when they exist and the last load reported no error, so a stale
    // list with a load error blocks editing.
    val defaultsReady = state.playbackDefaults != null &&
        state.playbackDefaultsLoadError == null
    var pendingSave by rememberSaveable(exact) { mutableStateOf(false) }
    // This runs at most one useful time: the first time defaults become ready, it replaces the
    // empty seed draft with the loaded list. Later changes to `saved` leave the draft alone
    // because `initialized` is then true.
    LaunchedEffect(defaultsReady, saved) {
        if (defaultsReady && !initialized) {
            draft = saved
            initialized = true
        }
    }
    val words = draft
    // Each key is prefixed with "word:" so the three action keys can never clash with a word. For
    // example, draft ["a","b"] gives keys word:a, word:b, add, save, cancel at indexes 0 to 4.
    val rows = words.map { "word:$it" to "$it · 删除" } +
        listOf(
            "add" to "添加规则",
            "save" to "保存规则",
            "cancel" to if (pendingSave) "返回" else "取消"
        )
    val keys = rows.map { it.first }
    // `focused` is an index into `keys`. A negative value means no row matches, and the scroll
    // effect and `click` both tolerate that.
    val focused = focus.index(keys)
    val listState = rememberLazyListState()
    // Scrolls only when the focused row is off screen, so moving focus among visible rows does not
    // jump the list.
    LaunchedEffect(focused, keys) {
        if (focused >= 0 &&
            listState.layoutInfo.visibleItemsInfo.none { it.index == focused }
        ) {
            listState.scrollToItem(focused)
        }
    }
    // Settles a submitted save. It re-runs whenever the save id, errors, saved list or pending
    // flag change.
    LaunchedEffect(
        defaultsReady,
        saved,
        state.playbackDefaultsSavingId,
        state.playbackDefaultsSaveError,
        pendingSave
    ) {
        // Nothing is decided while no save is pending or while a save is still in flight (non-null
        // saving id).
        if (!pendingSave || state.playbackDefaultsSavingId != null) return@LaunchedEffect
        when {
            // When the stored list now equals the draft, the save is confirmed and the page
            // closes.
            defaultsReady && saved == draft -> onBack()
            // If no error appeared and defaults are ready but differ from the draft, the save is
            // treated as unverified. The draft is kept and the user is asked to save again. With
            // no errors and defaults not ready, it keeps waiting.
            state.playbackDefaultsSaveError != null ||
                state.playbackDefaultsLoadError != null ||
                defaultsReady -> {
                pendingSave = false
                validationMessage = state.playbackDefaultsSaveError
                    ?: state.playbackDefaultsLoadError
                    ?: "上次保存尚未核实 · 草稿已保留，请重新保存"
            }
        }
    }
    // This is shared by OK keys and row clicks, so both paths pass through the same gating.
    fun click(index: Int) {
        val item = keys.getOrNull(index)
        // Cancel is handled before the gate, so leaving works even while loading or saving.
        if (item == "cancel") {
            onBack()
            return
        }
        // Editing is blocked until defaults are loaded and initialized, and also while a save is
        // pending or in flight.
        if (!initialized || !defaultsReady || pendingSave || state.playbackDefaultsSavingId != null) {
            return
        }
        focus = focus.at(keys, index)
        validationMessage = null
        when (item) {
            "add" -> {
                inputWord = ""
                validationMessage = null
                entering = true
            }
            "save" -> {
                // An unchanged draft just closes without calling `onSave`.
                if (draft == saved) {
                    onBack()
                } else {
                    pendingSave = onSave(exact, draft)
                }
            }
            "cancel" -> onBack()
            else -> {
                if (item != null && item.startsWith("word:")) {
                    // Removes every entry equal to the word, not only the first.
                    draft = draft.filterNot { it == item.removePrefix("word:") }
                }
            }
        }
    }
    SideEffect {
        // The handle is reassigned after every composition, so the lambda always sees the current
        // `focused`, `keys` and `click`.
        input.handle = handle@{ keyCode ->
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> click(focused)
                KeyEvent.KEYCODE_DPAD_UP -> {
                    focus = focus.move(keys, -1)
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    focus = focus.move(keys, 1)
                }
                // Right is consumed so it does nothing, while Left acts like Back.
                KeyEvent.KEYCODE_DPAD_RIGHT -> Unit
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_INFO,
                KeyEvent.KEYCODE_DPAD_LEFT -> onBack()
                else -> return@handle false
            }
            // Returning true marks the key as handled. Unlisted keys return false above and pass
            // on to other handlers.
            true
        }
    }
    // Clears the handle when this page leaves composition or `input` changes, so the page no
    // longer receives keys.
    DisposableEffect(input) {
        onDispose { input.handle = null }
    }

    Column(
        modifier
            .fillMaxHeight()
            .background(Color(0xEE101217))
            .padding(horizontal = 22.dp, vertical = 28.dp)
    ) {
        Text(
            text = if (exact) "精确屏蔽词（默认）" else "包含关键词（默认）",
            color = Color.White,
            fontSize = 25.sp
        )
        // Pending save takes priority over loading in this status line, matching the gating order
        // in `click`.
        Text(
            text = when {
                pendingSave -> "正在保存并核对 · 返回不撤销已提交请求"
                !defaultsReady || !initialized -> "正在读取默认规则 · 返回可取消"
                else -> "编辑草稿 · 保存后生效 · 返回放弃未提交修改"
            },
            color = Color(0xFFBBBBBB),
            fontSize = 15.sp,
            modifier = Modifier.padding(vertical = 18.dp)
        )
        Text(
            text = if (exact) "整条文本完全相同才屏蔽" else "文本包含关键词即屏蔽",
            color = Color.White,
            fontSize = 17.sp
        )
        // The error line is hidden while the dialog is open because the dialog shows
        // `validationMessage` itself.
        if (!entering) {
            (validationMessage
                ?: state.playbackDefaultsSaveError
                ?: state.playbackDefaultsLoadError)?.let {
                Text(
                    it,
                    color = Color(0xFFFF6690),
                    fontSize = 17.sp
                )
            }
        }
        LazyColumn(
            Modifier.weight(1f),
            state = listState
        ) {
            // Row keys double as lazy item keys, so each key must be unique within the list.
            itemsIndexed(rows, key = { _, row -> row.first }) { index, row ->
                KeywordRuleItem(rows, focused, ::click, index, row)
            }
        }
        // Chooses the hint to match what OK would do on the focused row, using the same conditions
        // as the gate in `click`.
        Text(
            text = when {
                keys.getOrNull(focused) == "cancel" && pendingSave ->
                    "上下 选择   OK 返回   BACK 返回"
                keys.getOrNull(focused) == "cancel" ->
                    "上下 选择   OK 取消   BACK 返回"
                initialized && defaultsReady &&
                    state.playbackDefaultsSavingId == null && !pendingSave ->
                    "上下 选择   OK 编辑 / 保存   BACK 返回"
                else -> "上下 选择   BACK 返回"
            },
            color = Color(0xFFCCCCCC),
            fontSize = 14.sp
        )
    }

    if (entering) {
        val focusRequester = remember { FocusRequester() }
        fun commitWord() {
            // Normalization runs on the whole list with the new word appended. If the result
            // equals the current draft, the word was rejected or already present.
            val updated = DanmakuKeywordRules.normalize(draft + inputWord)
            // Blank input or an unchanged list both produce the empty, duplicate or limit message
            // and keep the dialog open.
            if (inputWord.isNotBlank() && updated != draft) {
                draft = updated
                validationMessage = null
                entering = false
            } else {
                validationMessage = "规则为空、重复或已达到上限"
            }
        }
        // Dismissing the dialog only closes it; the draft and typed word stay as they were.
        Dialog(onDismissRequest = { entering = false }) {
            var fieldFocused by remember { mutableStateOf(false) }
            // Guards against requesting focus more than once per dialog, so focus moved to the
            // buttons is not pulled back to the field.
            var fieldFocusRequested by remember { mutableStateOf(false) }
            val actionFocus = remember { FocusRequester() }
            val dialogFocus = remember { FocusRequester() }
            val keyboard = LocalSoftwareKeyboardController.current
            val windowFocused = LocalWindowInfo.current.isWindowFocused
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFF20242A)
            ) {
                Column(
                    Modifier
                        .width(520.dp)
                        .padding(20.dp)
                ) {
                    Text(
                        "输入新规则",
                        color = Color.White,
                        fontWeight = FontWeight.Medium
                    )
                    DanmakuRuleTextField(
                        value = inputWord,
                        onValueChange = {
                            inputWord = it
                            if (it.isNotBlank()) validationMessage = null
                        },
                        onDone = { _ ->
                            keyboard?.hide()
                            commitWord()
                        },
                        modifier = Modifier
                            .onFocusChanged {
                                fieldFocused = it.hasFocus
                            }
                            .focusRequester(focusRequester)
                            .padding(vertical = 16.dp)
                    )
                    validationMessage?.let {
                        Text(it, color = Color(0xFFFF9A90), fontSize = 14.sp)
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(
                            8.dp,
                            Alignment.End
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        KeywordDialogAction(
                            "取消",
                            { entering = false },
                            Modifier.focusRequester(dialogFocus)
                        )
                        KeywordDialogAction(
                            "添加",
                            { commitWord() },
                            Modifier.focusRequester(actionFocus)
                        )
                    }
                }
            }
            // Move focus into the text field once the dialog window has focus.
            LaunchedEffect(windowFocused, fieldFocused) {
                if (windowFocused && !fieldFocused && !fieldFocusRequested) {
                    fieldFocusRequested = true
                    focusRequester.requestFocus()
                }
            }
        }
    }
}

/**
 * A dialog button that draws a white 2dp rounded border while focused, so remote focus is visible,
 * and keeps at least a 48dp height.
 */
@Composable
private fun KeywordDialogAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Focus state is tracked locally through `onFocusChanged` and drives only the border width and
    // color.
    var focused by remember { mutableStateOf(false) }
    val colors = ButtonDefaults.textButtonColors(contentColor = Color.White)
    TextButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .onFocusChanged { focused = it.isFocused }
            .border(
                if (focused) 2.dp else 0.dp,
                if (focused) Color.White else Color.Transparent,
                RoundedCornerShape(12.dp)
            ),
        colors = colors
    ) {
        Text(label, fontSize = 20.sp)
    }
}
