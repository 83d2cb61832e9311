/*
 * Mirrors each emitted session into the view model's UI state, copying the login flag, user id and
 * user name and leaving every other field unchanged.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.model.UserSession
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SettingsSessionCollector(
    private val model: SettingsViewModel
) : FlowCollector<UserSession> {
    override suspend fun emit(session: UserSession) {
        model._uiState.update {
        it.copy(
            isLoggedIn = session.isLoggedIn,
            userId = session.userId,
            userName = session.userName
        )
    }
    }
}
