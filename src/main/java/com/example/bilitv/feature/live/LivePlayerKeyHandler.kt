/*
 * Turns Compose key events on the live player screen into view model actions and updates to shared
 * Compose state. Key-down events go through a fixed priority: media keys first, then Menu and
 * Settings, then settings-panel navigation, the error screen, hidden controls and finally visible
 * controls. The helpers openSettings, closeOrReturnSettings and activate receive the same state
 * holders this class reads. Every handled key-down stores its key code in consumedKeys and bumps
 * interactionRevision, and the matching key-up is then reported handled as well, so a press is
 * consumed as a whole or not at all.
 */
package com.example.bilitv.feature.live

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent

/**
 * Holds state holders rather than values, so each event reads the current navigation, UI state and
 * focus instead of what existed when the handler was built.
 */
internal class LivePlayerKeyHandler(
    private val consumedKeys: MutableSet<Int>,
    private val viewModel: LivePlayerViewModel,
    private val rows: List<LiveSettingsRow>,
    private val navigationDelegate: MutableState<LiveSettingsNavigation?>,
    private val uiStateDelegate: State<LivePlayerUiState>,
    private val controlsBeforeSettingsDelegate: MutableState<Boolean>,
    private val controlFocusDelegate: MutableIntState,
    private val controlFocusBeforeSettingsDelegate: MutableIntState,
    private val interactionRevisionDelegate: MutableIntState,
) : (KeyEvent) -> Boolean {
    /**
     * These delegated properties read and write through the holders, so an assignment here is seen
     * by openSettings and the other helpers that are given the same holders.
     */
    private var navigation by navigationDelegate
    private val uiState by uiStateDelegate
    private var controlFocus by controlFocusDelegate
    private var interactionRevision by interactionRevisionDelegate

    /**
     * Works on the underlying Android event because keyCode, action and repeatCount are read from
     * it.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean = onKeyEvent(keyEvent.nativeKeyEvent)

    private fun onKeyEvent(event: NativeKeyEvent): Boolean {
        val keyCode = event.keyCode
        val handled = when (event.action) {
            // remove returns true only if the key-down was handled and recorded below, so a key-up
            // is consumed exactly when its press was; key-ups of unhandled presses return false
            // and pass on.
            NativeKeyEvent.ACTION_UP -> consumedKeys.remove(keyCode)
            NativeKeyEvent.ACTION_DOWN -> {
                // Center, Enter and numpad Enter all count as a confirm press.
                val isInteraction = keyCode in setOf(
                    NativeKeyEvent.KEYCODE_DPAD_CENTER,
                    NativeKeyEvent.KEYCODE_ENTER,
                    NativeKeyEvent.KEYCODE_NUMPAD_ENTER,
                )
                // Read once so every branch for this event sees the same panel state, even after a
                // helper changes navigation.
                val settings = navigation
                // A press that liveIsRepeatedAction flags for this repeat count does nothing but
                // is still reported handled, so the block at the end records it and bumps
                // interactionRevision.
                if (liveIsRepeatedAction(keyCode, event.repeatCount)) {
                    true
                } else {
                    when (keyCode) {
                        // Media keys are matched before any panel or error check, so they act in
                        // every screen state.
                        NativeKeyEvent.KEYCODE_MEDIA_PLAY -> {
                            viewModel.dispatch(LivePlayerAction.Play)
                            true
                        }

                        NativeKeyEvent.KEYCODE_MEDIA_PAUSE -> {
                            viewModel.dispatch(LivePlayerAction.UserPause)
                            true
                        }

                        NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                            viewModel.dispatch(LivePlayerAction.TogglePlayPause)
                            true
                        }

                        // Menu and Settings toggle the panel: they open it when none is shown and
                        // otherwise hand off to closeOrReturnSettings.
                        NativeKeyEvent.KEYCODE_MENU, NativeKeyEvent.KEYCODE_SETTINGS -> {
                            if (settings == null) {
                                openSettings(
                                    viewModel,
                                    navigationDelegate,
                                    uiStateDelegate,
                                    controlsBeforeSettingsDelegate,
                                    controlFocusDelegate,
                                    controlFocusBeforeSettingsDelegate,
                                )
                            } else {
                                closeOrReturnSettings(
                                    viewModel,
                                    navigationDelegate,
                                    controlFocusBeforeSettingsDelegate,
                                    controlFocusDelegate,
                                    controlsBeforeSettingsDelegate,
                                    interactionRevisionDelegate,
                                )
                            }
                            true
                        }

                        else -> when {
                            // While the panel is open it takes Back, the four directions and
                            // confirm; any other key returns false and is not recorded.
                            settings != null -> when (keyCode) {
                                NativeKeyEvent.KEYCODE_BACK -> {
                                    closeOrReturnSettings(
                                        viewModel,
                                        navigationDelegate,
                                        controlFocusBeforeSettingsDelegate,
                                        controlFocusDelegate,
                                        controlsBeforeSettingsDelegate,
                                        interactionRevisionDelegate,
                                    )
                                    true
                                }

                                NativeKeyEvent.KEYCODE_DPAD_UP -> {
                                    // move returns a new navigation value for these rows, which
                                    // replaces the one held.
                                    navigation = settings.move(-1, rows)
                                    true
                                }

                                NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                                    navigation = settings.move(1, rows)
                                    true
                                }

                                NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                                    // Right activates the focused row only if it has a target;
                                    // otherwise the press is still swallowed with no effect.
                                    rows.firstOrNull { it.id == settings.focusedId && it.target != null }?.let {
                                        activate(
                                            navigationDelegate,
                                            viewModel,
                                            controlFocusBeforeSettingsDelegate,
                                            controlFocusDelegate,
                                            controlsBeforeSettingsDelegate,
                                            interactionRevisionDelegate,
                                            uiStateDelegate,
                                            it,
                                        )
                                    }
                                    true
                                }

                                // Left behaves the same as Back here.
                                NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                                    closeOrReturnSettings(
                                        viewModel,
                                        navigationDelegate,
                                        controlFocusBeforeSettingsDelegate,
                                        controlFocusDelegate,
                                        controlsBeforeSettingsDelegate,
                                        interactionRevisionDelegate,
                                    )
                                    true
                                }

                                else -> if (isInteraction) {
                                    // With no rows, confirm just closes; otherwise the focused row
                                    // is activated whether or not it has a target, unlike Right,
                                    // and a focusedId that matches no row does nothing.
                                    if (rows.isEmpty()) {
                                        closeOrReturnSettings(
                                            viewModel,
                                            navigationDelegate,
                                            controlFocusBeforeSettingsDelegate,
                                            controlFocusDelegate,
                                            controlsBeforeSettingsDelegate,
                                            interactionRevisionDelegate,
                                        )
                                    } else {
                                        rows.firstOrNull { it.id == settings.focusedId }?.let {
                                            activate(
                                                navigationDelegate,
                                                viewModel,
                                                controlFocusBeforeSettingsDelegate,
                                                controlFocusDelegate,
                                                controlsBeforeSettingsDelegate,
                                                interactionRevisionDelegate,
                                                uiStateDelegate,
                                                it,
                                            )
                                        }
                                    }
                                    true
                                } else {
                                    false
                                }
                            }

                            // The error screen applies only while the panel is closed, and it
                            // takes priority over both controls checks below.
                            uiState.error != null -> when {
                                isInteraction -> {
                                    // Retry is skipped while a load is running, but the press is
                                    // still consumed, so extra presses during loading dispatch
                                    // nothing.
                                    if (!uiState.loading) viewModel.dispatch(LivePlayerAction.Retry)
                                    true
                                }

                                // Directions are swallowed while the error is shown; Back and any
                                // other key return false.
                                keyCode in setOf(
                                    NativeKeyEvent.KEYCODE_DPAD_UP,
                                    NativeKeyEvent.KEYCODE_DPAD_DOWN,
                                    NativeKeyEvent.KEYCODE_DPAD_LEFT,
                                    NativeKeyEvent.KEYCODE_DPAD_RIGHT,
                                ) -> true

                                else -> false
                            }

                            !uiState.controlsVisible -> when {
                                // Confirm, Up or Down set focus to 0 before dispatching
                                // ToggleControls, so focus starts on the first control rather than
                                // where it was last left.
                                isInteraction || keyCode == NativeKeyEvent.KEYCODE_DPAD_UP ||
                                    keyCode == NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                                    controlFocus = 0
                                    viewModel.dispatch(LivePlayerAction.ToggleControls)
                                    true
                                }

                                // Horizontal presses are swallowed while the controls are hidden.
                                keyCode == NativeKeyEvent.KEYCODE_DPAD_LEFT ||
                                    keyCode == NativeKeyEvent.KEYCODE_DPAD_RIGHT -> true

                                else -> false
                            }

                            else -> when (keyCode) {
                                // Back dispatches HideControls; it is only taken here, while the
                                // controls are visible.
                                NativeKeyEvent.KEYCODE_BACK -> {
                                    viewModel.dispatch(LivePlayerAction.HideControls)
                                    true
                                }

                                // Up opens the settings panel directly from the controls.
                                NativeKeyEvent.KEYCODE_DPAD_UP -> {
                                    openSettings(
                                        viewModel,
                                        navigationDelegate,
                                        uiStateDelegate,
                                        controlsBeforeSettingsDelegate,
                                        controlFocusDelegate,
                                        controlFocusBeforeSettingsDelegate,
                                    )
                                    true
                                }

                                // Down is consumed with no effect.
                                NativeKeyEvent.KEYCODE_DPAD_DOWN -> true
                                NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                                    // Left and Right keep controlFocus in 0..1: Left from 0 stays
                                    // 0, and Right from 1 gives 1 + 1 = 2, which is coerced back
                                    // to 1.
                                    controlFocus = (controlFocus - 1).coerceAtLeast(0)
                                    true
                                }

                                NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                                    controlFocus = (controlFocus + 1).coerceAtMost(1)
                                    true
                                }

                                else -> if (isInteraction) {
                                    // Focus 0 toggles play/pause; any other value opens settings.
                                    if (controlFocus == 0) {
                                        viewModel.dispatch(LivePlayerAction.TogglePlayPause)
                                    } else {
                                        openSettings(
                                            viewModel,
                                            navigationDelegate,
                                            uiStateDelegate,
                                            controlsBeforeSettingsDelegate,
                                            controlFocusDelegate,
                                            controlFocusBeforeSettingsDelegate,
                                        )
                                    }
                                    true
                                } else {
                                    false
                                }
                            }
                        }
                    }
                }.also {
                    // Only handled key-downs are recorded, so only their key-ups are consumed in
                    // the ACTION_UP branch; interactionRevision counts every handled press,
                    // swallowed repeats included.
                    if (it) {
                        consumedKeys += keyCode
                        interactionRevision += 1
                    }
                }
            }
            else -> false
        }
        return handled
    }
}
