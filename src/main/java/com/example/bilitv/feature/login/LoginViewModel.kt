/*
 * Drives QR-code login by turning each action into creating a new QR challenge or restarting
 * status polling, and publishes every result through one LoginUiState StateFlow. Creating a code
 * cancels all running jobs, fetches a challenge from SessionRepository, then starts a polling job
 * and a one-second countdown job side by side. The two jobs stop each other: a final poll state
 * cancels the countdown, and the countdown running out marks the code expired and cancels polling.
 * A generation counter and the current key let late results from a replaced code be ignored.
 */
package com.example.bilitv.feature.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.model.QrLoginState

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel @Inject constructor(
    private val sessionRepository: SessionRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    private var pollingJob: Job? = null
    private var countdownJob: Job? = null
    private var createJob: Job? = null
    /**
     * Incremented on every create request, and a create coroutine only publishes while its
     * captured number still matches.
     */
    private var createGeneration: Long = 0L
    /**
     * Key of the latest challenge, used by pollers to skip stale emissions; it stays blank until
     * the first challenge arrives, so CheckStatus does nothing before then.
     */
    private var currentKey: String = ""

    fun dispatch(action: LoginAction) {
        when (action) {
            // Enter and RefreshQr both start a brand-new challenge and reset the whole state.
            LoginAction.Enter -> createQrCode()
            LoginAction.RefreshQr -> createQrCode()
            LoginAction.CheckStatus -> checkQrStatus()
        }
    }

    private fun createQrCode() {
        // The generation is bumped before cancelling, so an older coroutine that is already past
        // its suspension point sees a mismatch.
        val generation = ++createGeneration
        createJob?.cancel()
        pollingJob?.cancel()
        countdownJob?.cancel()

        createJob = viewModelScope.launch {
            // Replacing the whole state also resets countdown to 180 and clears error.
            _uiState.value = LoginUiState(qrState = QrLoginState.Creating)
            try {
                val challenge = sessionRepository.createWebQr()
                // A newer request was started meanwhile; drop this result
                if (generation != createGeneration) return@launch
                currentKey = challenge.key
                _uiState.value = LoginUiState(
                    qrState = QrLoginState.WaitingScan(
                        url = challenge.url,
                        key = challenge.key
                    ),
                    countdown = 180
                )
                startPolling(challenge.key)
                startCountdown()
            } catch (error: CancellationException) {
                // Rethrown so that cancellation by a newer request is not shown as a load failure.
                throw error
            } catch (error: Exception) {
                if (generation != createGeneration) return@launch
                _uiState.value = LoginUiState(
                    qrState = QrLoginState.Failed(retryable = true, message = "获取二维码失败"),
                    error = error.message
                )
            }
        }
    }

    private fun startPolling(key: String) {
        pollingJob = viewModelScope.launch {
            try {
                sessionRepository.pollWebQr(key).collect { state ->
                    if (key != currentKey) return@collect
                    // The copy keeps countdown and error and changes only the QR stage.
                    _uiState.value = _uiState.value.copy(qrState = state)
                    // Success, Expired and Failed are final, so polling cancels itself and the
                    // countdown stops.
                    if (state is QrLoginState.Success || state is QrLoginState.Expired || state is QrLoginState.Failed) {
                        pollingJob?.cancel()
                        countdownJob?.cancel()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The failure is shown only if this poller still belongs to the latest code.
                if (key == currentKey) {
                    _uiState.value = _uiState.value.copy(
                        qrState = QrLoginState.Failed(retryable = true, message = "扫码状态查询失败"),
                        error = error.message
                    )
                    countdownJob?.cancel()
                }
            }
        }
    }

    private fun startCountdown() {
        countdownJob = viewModelScope.launch {
            // Starting from 180, 180 ticks bring countdown to 0 and the 181st tick marks the code
            // Expired, about 181 seconds after it was shown.
            while (true) {
                delay(1_000L)
                val remaining = _uiState.value.countdown
                // Countdown already exhausted after the delay: mark the code as expired
                if (remaining <= 0) {
                    _uiState.value = _uiState.value.copy(qrState = QrLoginState.Expired)
                    pollingJob?.cancel()
                    return@launch
                }
                _uiState.value = _uiState.value.copy(countdown = remaining - 1)
            }
        }
    }

    private fun checkQrStatus() {
        val currentState = _uiState.value.qrState
        // Polling restarts only while a live code is waiting, and final states need RefreshQr
        // instead.
        if (currentState is QrLoginState.WaitingScan || currentState is QrLoginState.WaitingConfirm) {
            if (currentKey.isNotBlank()) {
                pollingJob?.cancel()
                startPolling(currentKey)
            }
        }
    }

    /**
     * Stops all three jobs when the view model is discarded.
     */
    override fun onCleared() {
        super.onCleared()
        pollingJob?.cancel()
        countdownJob?.cancel()
        createJob?.cancel()
    }
}
