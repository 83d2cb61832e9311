/*
 * Builds one screen state by merging two independent streams: the login session and the stored
 * user preferences. Three coroutines start in init on viewModelScope. The first two each copy only
 * their own fields into the shared MutableStateFlow, so an update from one source leaves the other
 * source's fields in place. The third requests a session refresh when a stored session exists.
 */
package com.example.bilitv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.datastore.UserPreferencesStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    sessionRepository: SessionRepository,
    userPreferencesStore: UserPreferencesStore
) : ViewModel() {

    /**
     * The state starts from MainUiState defaults, and startPageLoaded stays at its default until
     * the preferences coroutine sets it to true.
     */
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Each collect suspends for as long as its flow keeps emitting, so each source needs
            // its own launch; otherwise the preferences collector would never start.
            sessionRepository.session.collect { session ->
                _uiState.value = _uiState.value.copy(
                    isLoggedIn = session.isLoggedIn,
                    userName = session.userName,
                    avatarUrl = session.avatarUrl
                )
            }
        }
        viewModelScope.launch {
            try {
                userPreferencesStore.preferences.collect { preferences ->
                    _uiState.value = _uiState.value.copy(
                        defaultStartPage = preferences.defaultStartPage,
                        uiTextSize = preferences.uiTextSize,
                        videoCardSize = preferences.videoCardSize,
                        imageQuality = preferences.imageQuality,
                        fullscreenApp = preferences.fullscreenApp,
                        videoCardOpenMode = preferences.videoCardOpenMode,
                        navigationOrder = preferences.navigationOrder,
                        themeMode = preferences.themeMode,
                        showCardViewCount = preferences.showCardViewCount,
                        showCardDuration = preferences.showCardDuration,
                        showCardPublishDate = preferences.showCardPublishDate,
                        startPageLoaded = true
                    )
                }
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not treated as a read failure and
                // does not set startPageLoaded.
                throw exception
            } catch (_: Exception) {
                // Still mark the state as loaded when preferences cannot be read
                val current = _uiState.value
                // Any failure other than cancellation still sets startPageLoaded to true and
                // leaves the preference fields as they were.
                _uiState.value = current.copy(
                    startPageLoaded = true
                )
            }
        }
        viewModelScope.launch {
            // The result of refreshSession is not used here, so any change to the state has to
            // arrive through the session flow collected above.
            if (sessionRepository.hasPersistedSession()) {
                sessionRepository.refreshSession()
            }
        }
    }
}
