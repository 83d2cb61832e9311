/*
 * Handles player key events by passing each key-down through a fixed order of handlers, where the
 * first one that accepts the key consumes it. The order is: suppression of repeated presses, an
 * open coin, favorite-folder or collection picker, the settings panel, the playback-error screen,
 * the ended screen, and last continuous seek together with ordinary remote navigation. When a
 * key-down is consumed, its key code is stored in consumedKeyState, and only a key-up with that
 * same code is consumed afterwards. Focus changes made during navigation are written back through
 * the MutableState fields so that the composable can show them.
 */
package com.example.bilitv.feature.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

import com.example.bilitv.core.model.PlaybackState

import kotlin.collections.getOrNull

/**
 * Used directly as an onKeyEvent lambda. UI state is read through uiStateState on every event, but
 * playbackError is fixed when the handler is built, so the error check uses the value from
 * construction time.
 */
internal class PlayerKeyHandler(
    private val seekHoldLoop: ContinuousSeekLoop,
    private val coinInput: TvPlayerInteractionInput,
    private val favoriteInput: TvPlayerInteractionInput,
    private val queueInput: TvPlayerInteractionInput,
    private val settingsInput: TvSettingsInput,
    private val playbackError: PlaybackState.Error?,
    private val errorInput: (Int) -> Boolean,
    private val endInput: (Int) -> Boolean,
    private val consumedKeyState: MutableState<Int>,
    private val uiStateState: State<PlayerUiState>,
    private val ctrlRowState: MutableState<Int>,
    private val ctrlButtons: List<CtrlButton>,
    private val panelRows: List<PanelRowDef>,
    private val viewModel: PlayerViewModel,
    private val onOpenSettings: (String) -> Unit,
    private val onPlaybackBack: () -> Unit,
    private val onNavigate: (String) -> Unit,
    private val ctrlIndexState: MutableState<Int>,
    private val panelRowState: MutableState<Int>,
    private val panelColState: MutableState<Int>,
    private val favoriteFolderIndexState: MutableState<Int>,
    private val collectionPickerIndexState: MutableState<Int>,
    private val focusedCtrlIdState: MutableState<CtrlId?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        return when (event.action) {
            android.view.KeyEvent.ACTION_DOWN -> {
                // A suppressed repeat is still recorded as consumed, so its matching key-up is
                // swallowed as well.
                if (suppressRepeatedPlayerAction(event.keyCode, event.repeatCount)) {
                    consumedKeyState.value = event.keyCode
                    return true
                }

                // Applies only when the player is unlocked; while locked, open pickers do not take
                // keys and the event falls through to the later checks.
                if (
                    !uiStateState.value.locked &&
                    (
                        uiStateState.value.coinConfirmationVisible ||
                            uiStateState.value.favoriteFolderPickerVisible ||
                            uiStateState.value.collectionPickerVisible
                        )
                ) {
                    // Stops any running hold-to-seek so that seeking does not go on behind the
                    // modal.
                    seekHoldLoop.stop()
                    // When several modals are visible, the coin confirmation wins, then the
                    // favorite picker, then the collection picker (queueInput). If the chosen
                    // input has no handle, isTvPlayerModalKey decides alone whether the key is
                    // consumed.
                    val handled = (
                        when {
                            uiStateState.value.coinConfirmationVisible -> coinInput
                            uiStateState.value.favoriteFolderPickerVisible -> favoriteInput
                            else -> queueInput
                        }
                        )
                        .handle
                        ?.invoke(event.keyCode, event.repeatCount)
                        ?: isTvPlayerModalKey(event.keyCode)
                    // Zero means no key is consumed, so the later key-up for this code returns
                    // false.
                    consumedKeyState.value = if (handled) event.keyCode else 0
                    return handled
                }

                // The settings panel consumes a key only when its handler returns true; otherwise
                // the event falls through to the error, ended and seek checks.
                if (uiStateState.value.settingsPanelVisible && settingsInput.handle?.invoke(event.keyCode) == true) {
                    seekHoldLoop.stop()
                    consumedKeyState.value = event.keyCode
                    return true
                }

                // errorInput comes last in the chain, so it is called only when an error exists,
                // the player is unlocked, no picker is open and no collection is loading.
                if (
                    playbackError != null &&
                    !uiStateState.value.locked &&
                    !uiStateState.value.coinConfirmationVisible &&
                    !uiStateState.value.favoriteFolderPickerVisible &&
                    !uiStateState.value.collectionPickerVisible &&
                    uiStateState.value.collectionLoadProgress?.loading != true &&
                    errorInput(event.keyCode)
                ) {
                    seekHoldLoop.stop()
                    consumedKeyState.value = event.keyCode
                    return true
                }

                // Like the error branch, endInput is reached only after the state checks pass.
                // This branch also needs the settings panel to be closed.
                if (
                    uiStateState.value.playbackState is PlaybackState.Ended &&
                    !uiStateState.value.locked &&
                    !uiStateState.value.settingsPanelVisible &&
                    uiStateState.value.collectionLoadProgress?.loading != true &&
                    endInput(event.keyCode)
                ) {
                    seekHoldLoop.stop()
                    consumedKeyState.value = event.keyCode
                    return true
                }

                // The call receives whether continuous fast-forward is enabled and whether the
                // focused control row is a seek target. The lambda holds the ordinary remote-key
                // handling and returns whether that handling consumed the key.
                return dispatchContinuousSeekKeyDown(
                    loop = seekHoldLoop,
                    keyCode = event.keyCode,
                    repeatCount = event.repeatCount,
                    enabled = uiStateState.value.continuousFastForward,
                    target = isContinuousSeekTarget(uiStateState.value, ctrlRowState.value),
                ) {
                    // handleRemoteKey gets the current focus values and writes new ones back
                    // through the update callbacks. In updateControlFocus, getOrNull makes an
                    // index outside ctrlButtons set focusedCtrlId to null instead of throwing.
                    val handled = handleRemoteKey(
                        keyCode = event.keyCode,
                        uiState = uiStateState.value,
                        ctrlRow = ctrlRowState.value,
                        ctrlIndex = ctrlIndexState.value,
                        ctrlButtons = ctrlButtons,
                        panelRow = panelRowState.value,
                        panelCol = panelColState.value,
                        panelRows = panelRows,
                        coinConfirmationVisible = uiStateState.value.coinConfirmationVisible,
                        coinActionInProgress = uiStateState.value.coinActionInProgress,
                        selectedCoinNumber = uiStateState.value.selectedCoinNumber,
                        favoriteFolderPickerVisible = uiStateState.value.favoriteFolderPickerVisible,
                        favoriteFolders = uiStateState.value.favoriteFolders,
                        favoriteFolderIndex = favoriteFolderIndexState.value,
                        collectionPickerIndex = collectionPickerIndexState.value,
                        viewModel = viewModel,
                        onOpenSettings = onOpenSettings,
                        onPlaybackBack = onPlaybackBack,
                        onNavigate = onNavigate,
                        updateControlFocus = { row, index ->
                            ctrlRowState.value = row
                            ctrlIndexState.value = index
                            focusedCtrlIdState.value = ctrlButtons.getOrNull(index)?.id
                        },
                        updatePanelFocus = { row, col ->
                            panelRowState.value = row
                            panelColState.value = col
                        },
                        updateFavoriteFolderFocus = { index ->
                            favoriteFolderIndexState.value = index
                        },
                        updateCollectionPickerFocus = { index ->
                            collectionPickerIndexState.value = index
                        },
                    )
                    // Same bookkeeping as the modal branch: either the consumed code or zero.
                    consumedKeyState.value = if (handled) event.keyCode else 0
                    handled
                }
            }
            android.view.KeyEvent.ACTION_UP -> {
                // Runs on every key-up before the consumed check, so hold-to-seek is released even
                // when the matching key-down was not consumed.
                releaseContinuousSeekKeyUp(seekHoldLoop, event.keyCode)
                // Example: a consumed key-down stores code 22; the key-up for 22 returns true and
                // resets the value to 0. A key-up for any other code returns false and leaves 22
                // stored.
                if (consumedKeyState.value == event.keyCode) {
                    consumedKeyState.value = 0
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
