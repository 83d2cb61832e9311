/*
 * Wraps closeOrReturnSettings as a no-argument callback. It holds the view model and the five
 * state holders that function needs, and on every invoke passes them in the same order the key
 * handler uses.
 */
package com.example.bilitv.feature.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class LivePlayerCloseSettingsAction(
    private val viewModel: LivePlayerViewModel,
    private val navigationDelegate: MutableState<LiveSettingsNavigation?>,
    private val controlFocusBeforeSettingsDelegate: MutableIntState,
    private val controlFocusDelegate: MutableIntState,
    private val controlsBeforeSettingsDelegate: MutableState<Boolean>,
    private val interactionRevisionDelegate: MutableIntState,
) : () -> Unit {

    override fun invoke() = closeOrReturnSettings(
        viewModel,
        navigationDelegate,
        controlFocusBeforeSettingsDelegate,
        controlFocusDelegate,
        controlsBeforeSettingsDelegate,
        interactionRevisionDelegate,
    )
}
