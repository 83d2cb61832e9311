package com.example.bilitv.feature.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.datastore.UserPreferencesStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/** Loads settings state and writes user preferences back to stores. */
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val sessionRepository: SessionRepository,
    private val preferencesRepository: UserPreferencesStore
) : ViewModel() {
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()
    private var confirmedPreferences: UserPreferences? = null
    private var importPreviewJob: Job? = null
    private var preferenceReadJob: Job? = null

    init {
        // Each collect suspends for as long as its flow runs, so each flow gets its own coroutine.
        viewModelScope.launch {
            sessionRepository.session.collect { session ->
                _uiState.update { it.copy(session = session) }
            }
        }
        viewModelScope.launch {
            sessionRepository.savedAccounts.collect { accounts ->
                _uiState.update { it.copy(savedAccounts = accounts) }
            }
        }
        readPreferences()
    }

    suspend fun exportSettingsJson(): String {
        // Waits up to 15 seconds (15_000 ms) for the first emitted preferences; if none arrives,
        // the null result throws IllegalStateException with the retry message.
        val preferences = withTimeoutOrNull(15_000L) {
            preferencesRepository.preferences.first()
        } ?: error("设置读取超时，请重试")
        return SettingsBackupCodec.encode(preferences)
    }

    fun previewSettingsImport(json: String) {
        // Cancels any preview still running, so a newer JSON string replaces the older one;
        // cancellation takes effect only at that job's next suspension point.
        importPreviewJob?.cancel()
        importPreviewJob = viewModelScope.launch {
            runImportPreview(json)
        }
    }

}
