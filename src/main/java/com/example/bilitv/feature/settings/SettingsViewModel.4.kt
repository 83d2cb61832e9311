package com.example.bilitv.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.datastore.UserPreferencesStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class SettingsViewModel(
    private val sessionRepository: SessionRepository,
    private val preferencesRepository: UserPreferencesStore
) : ViewModel() {
    private val _uiState = MutableStateFlow(SettingsUiState())
    private val preferenceSaveMutex = Mutex()
    private var confirmedPreferences: UserPreferences? = null
    private var preferenceReadJob: Job? = null

    private fun switchAccount(userId: String) {
        // Repeated taps during a switch, or a switch to the current account, are ignored.
        if (!_uiState.value.isSwitchingAccount && _uiState.value.userId != userId) {
            _uiState.update {
                it.copy(
                    isSwitchingAccount = true,
                    statusMessage = null
                )
            }
            viewModelScope.launch {
                try {
                    sessionRepository.switchAccount(userId)
                    _uiState.update {
                        it.copy(statusMessage = "已切换账号")
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    _uiState.update {
                        it.copy(statusMessage = "账号切换失败，原账号已恢复；请重新登录后重试")
                    }
                } finally {
                    _uiState.update {
                        it.copy(isSwitchingAccount = false)
                    }
                }
            }
        }
    }

    private fun readPreferences() {
        // Cancelling first ensures only one read, and so only one collector, is ever active.
        preferenceReadJob?.cancel()
        _uiState.update {
            it.copy(
                preferencesLoading = true,
                preferencesError = null
            )
        }
        preferenceReadJob = viewModelScope.launch {
            try {
                // Only the first value is bounded by the 15 s timeout. The collect afterwards runs
                // until the job is cancelled.
                val preferences = withTimeoutOrNull(15_000L) {
                    preferencesRepository.awaitInitialPreferences()
                }
                if (preferences == null) {
                    _uiState.update {
                        it.copy(
                            preferencesLoading = false,
                            preferencesError = "设置读取超时，请重新核实"
                        )
                    }
                    return@launch
                }
                acceptPreferences(preferences)
                preferencesRepository.preferences.collect(::acceptPreferences)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        preferencesLoading = false,
                        preferencesError = "设置读取失败，请重新核实"
                    )
                }
            }
        }
    }

    private fun acceptPreferences(preferences: UserPreferences) {
        val state = _uiState.value
        // Store emissions are ignored while a save is in flight, so they cannot overwrite the
        // values being saved before readback. They are also ignored while an error is shown, so
        // the error stays until readPreferences clears it.
        if (state.preferencesSaving || state.preferencesError != null) return
        confirmedPreferences = preferences
        _uiState.update {
            it.withPreferences(preferences).copy(
                preferencesLoaded = true,
                preferencesLoading = false
            )
        }
    }

    private fun savePreference(
        expected: SettingsUiState = _uiState.value,
        matches: (UserPreferences) -> Boolean = { persisted ->
            expected.withPreferences(persisted) == expected
        },
        onConfirmed: () -> Unit = {},
        write: suspend () -> Unit
    ) {
        viewModelScope.launch {
            // The mutex serializes saves, so each save reads the state and the confirmed baseline
            // only after the previous save has finished its readback.
            preferenceSaveMutex.withLock {
                val state = _uiState.value
                // Saving is refused while playback preferences are dirty, and the state is left
                // unchanged apart from the error.
                if (state.playbackPreferencesDirty) {
                    _uiState.value = state.copy(preferencesError = "设置正在读取，请重新核实")
                    return@launch
                }
                val base = confirmedPreferences
                // With no confirmed baseline there is nothing to diff against, so the save is
                // refused.
                if (base == null) {
                    _uiState.value = state.copy(
                        preferencesError = "设置未完成核实，请重新核实后再修改"
                    )
                    return@launch
                }
                // `changed` is built from the caller's snapshot and the last confirmed
                // preferences. Only that result is applied onto the current state, so the other
                // fields keep their current values.
                val changedState = state.withPreferences(expected.withoutPreferences(base))
                val changed = expected.withoutPreferences(base)
                _uiState.value = changedState.copy(
                    preferencesSaving = true,
                    preferencesError = null
                )
                try {
                    write()
                    // Confirm the write by reading the persisted preferences back.
                    val readbackResult = withTimeoutOrNull(15_000L) {
                        // runCatching sits inside the timeout, so a null result means the 15 s ran
                        // out and a failure means the read itself threw.
                        runCatching {
                            matches(preferencesRepository.preferences.first())
                        }
                    }
                    when {
                        readbackResult == null -> {
                            _uiState.update {
                                it.copy(
                                    preferencesSaving = false,
                                    preferencesError = "设置保存超时，请重新核实"
                                )
                            }
                        }
                        readbackResult.isSuccess && readbackResult.getOrThrow() -> {
                            _uiState.update {
                                it.copy(
                                    preferencesSaving = false,
                                    preferencesError = null
                                )
                            }
                            onConfirmed()
                        }
                        readbackResult.isSuccess -> {
                            _uiState.update {
                                it.copy(
                                    preferencesSaving = false,
                                    statusMessage = null,
                                    preferencesError = "设置保存结果与当前页面不一致，请重新核实"
                                )
                            }
                        }
                        else -> {
                            _uiState.update {
                                it.copy(
                                    preferencesSaving = false,
                                    preferencesError = "设置保存读取失败，请重新核实"
                                )
                            }
                        }
                    }
                } catch (error: CancellationException) {
                    // If the store confirms the cancelled write, the save counts as done.
                    // Cancellation is still rethrown.
                    if (preferencesRepository.confirmCancelledWrite(changed)) {
                        _uiState.update {
                            it.copy(
                                preferencesSaving = false,
                                preferencesError = null
                            )
                        }
                        onConfirmed()
                        throw error
                    }
                    val readback = runCatching {
                        // NonCancellable lets the readback run after the coroutine was cancelled.
                        // The timeout bounds it to 15 s, and a timeout or a failed read counts as
                        // not saved.
                        withContext(NonCancellable) {
                            withTimeoutOrNull(15_000L) {
                                matches(preferencesRepository.preferences.first())
                            } ?: false
                        }
                    }.getOrDefault(false)
                    if (readback) {
                        _uiState.update {
                            it.copy(
                                preferencesSaving = false,
                                preferencesError = null
                            )
                        }
                        onConfirmed()
                    } else {
                        _uiState.update {
                            it.copy(
                                preferencesSaving = false,
                                preferencesError = "设置保存已中断，请重新核实"
                            )
                        }
                    }
                    throw error
                } catch (error: Exception) {
                    // The write may have landed even though it threw, so the readback decides
                    // between success and error.
                    val readback = runCatching {
                        withTimeoutOrNull(15_000L) {
                            matches(preferencesRepository.preferences.first())
                        } ?: false
                    }.getOrDefault(false)
                    if (readback) {
                        _uiState.update {
                            it.copy(
                                preferencesSaving = false,
                                preferencesError = null
                            )
                        }
                        onConfirmed()
                    } else {
                        _uiState.update {
                            it.copy(
                                preferencesSaving = false,
                                preferencesError = "设置保存失败，请重新核实"
                            )
                        }
                    }
                }
            }
        }
    }

}
