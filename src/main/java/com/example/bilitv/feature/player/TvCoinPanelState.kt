/*
 * A pure state machine for a two-amount coin picker: key turns D-pad input into focus moves or a
 * call to activate, which changes the chosen amount or emits an effect. Each call returns a new
 * transition and leaves the current state unchanged.
 */
package com.example.bilitv.feature.player

import android.view.KeyEvent

/**
 * The default focus clamps number to 1..2, so number 5 starts on amount:2 and 0 starts on
 * amount:1.
 */
internal data class TvCoinPanelState(
    val number: Int,
    val focus: TvInteractionFocus = TvInteractionFocus("amount:${number.coerceIn(1, 2)}")
) {
    val ids: List<String> get() = listOf("amount:1", "amount:2", "confirm", "cancel")

    fun activate(id: String?, busy: Boolean): TvCoinPanelTransition = when {
        busy -> TvCoinPanelTransition(this)
        id == "amount:1" -> TvCoinPanelTransition(copy(number = 1))
        id == "amount:2" -> TvCoinPanelTransition(copy(number = 2))
        // Submit clamps too, so a stored 7 submits 2; picking an amount above leaves the focus
        // where it is.
        id == "confirm" -> TvCoinPanelTransition(this, TvCoinPanelEffect.Submit(number.coerceIn(1, 2)))
        id == "cancel" -> TvCoinPanelTransition(this, TvCoinPanelEffect.Close)
        else -> TvCoinPanelTransition(this)
    }

    // Up/down move the focus, confirm activates the focused item, back or left closes the panel.
    fun key(key: Int, repeatCount: Int, busy: Boolean): TvCoinPanelTransition = when {
        busy || suppressModalRepeat(key, repeatCount) -> TvCoinPanelTransition(this)
        key == KeyEvent.KEYCODE_DPAD_UP -> TvCoinPanelTransition(copy(focus = focus.move(ids, -1)))
        key == KeyEvent.KEYCODE_DPAD_DOWN -> TvCoinPanelTransition(copy(focus = focus.move(ids, 1)))
        // busy is already false on this path, so activate will act on the focused id.
        isConfirmKey(key) -> activate(ids.getOrNull(focus.index(ids)), busy)
        isCloseKey(key) || key == KeyEvent.KEYCODE_DPAD_LEFT -> TvCoinPanelTransition(this, TvCoinPanelEffect.Close)
        else -> TvCoinPanelTransition(this)
    }
}
