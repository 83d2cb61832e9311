/*
 * Collects saved-account lists and writes each emitted list into the view model's UI state,
 * replacing the previous list whole.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.auth.SavedAccount
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SettingsAccountsCollector(
    private val model: SettingsViewModel
) : FlowCollector<List<SavedAccount>> {
    override suspend fun emit(list: List<SavedAccount>) {
        model._uiState.update { it.copy(savedAccounts = list) }
    }
}
