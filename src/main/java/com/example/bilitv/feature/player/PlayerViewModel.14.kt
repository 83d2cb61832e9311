package com.example.bilitv.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.content.AccountRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel : ViewModel() {
    private val accountRepository = AccountRepository()

    private val _uiState = MutableStateFlow(PlayerUiState())
    private var currentBvid: String = ""
    private var currentSeasonId: Long = 0L
    private var sourceGeneration: Long = 0L
    private var observedInteractionAccountKey: String = ""
    private val likeOperationsInFlight = mutableSetOf<String>()
    private val coinOperationsInFlight = mutableSetOf<String>()
    private val uncertainCoinAttempts = mutableSetOf<String>()
    private val confirmedCoinAttempts = mutableSetOf<String>()
    private var controlsHideJob: Job? = null


    private fun toggleLike() {
        if (currentSeasonId > 0L) {
            _uiState.value = _uiState.value.copy(actionMessage = "影视内容暂不支持点赞")
            return
        }
        if (!ensureLoggedIn("点赞") || !ensureInteractionStatusLoaded()) return
        val bvid = currentBvid.takeIf { it.isNotBlank() } ?: return
        // One like request at a time per account and video.
        val operationKey = "$observedInteractionAccountKey:$bvid"
        // add() returns false when the key is already present, so repeated presses during a
        // request are ignored.
        if (!likeOperationsInFlight.add(operationKey)) return
        val nextLiked = !_uiState.value.isLiked
        // Capture the generation and account now, so a response that arrives after the video or
        // account changes is dropped instead of updating the wrong screen.
        val operationGeneration = sourceGeneration
        val operationAccountKey = observedInteractionAccountKey
        viewModelScope.launch {
            try {
                accountRepository.setLiked(
                    bvid = bvid,
                    liked = nextLiked,
                )
                // Results only apply while the same source, video and account are still current.
                if (
                    operationGeneration == sourceGeneration &&
                    bvid == currentBvid &&
                    operationAccountKey == observedInteractionAccountKey
                ) {
                    _uiState.value = _uiState.value.copy(isLiked = nextLiked)
                }
            } catch (cause: CancellationException) {
                // Rethrow cancellation so a cancelled request is not reported as a failed like.
                throw cause
            } catch (exception: Exception) {
                if (
                    operationGeneration == sourceGeneration &&
                    bvid == currentBvid &&
                    operationAccountKey == observedInteractionAccountKey
                ) {
                    _uiState.value = _uiState.value.copy(actionMessage = "点赞失败：${exception.message ?: "请检查登录状态"}")
                }
            } finally {
                // Release the key on success, failure or cancellation, or later presses for this
                // video would be ignored.
                likeOperationsInFlight.remove(operationKey)
            }
        }
    }

    private fun toggleCoin() {
        if (currentSeasonId > 0L) {
            _uiState.value = _uiState.value.copy(actionMessage = "影视内容暂不支持投币")
            return
        }
        if (!ensureLoggedIn("投币") || !ensureInteractionStatusLoaded()) return
        if (_uiState.value.isCoined) {
            _uiState.value = _uiState.value.copy(actionMessage = "投币后无法退回")
            return
        }
        val bvid = currentBvid.takeIf { it.isNotBlank() } ?: return
        val attemptKey = "$observedInteractionAccountKey:$bvid"
        when {
            // An unconfirmed earlier attempt blocks reopening the confirmation, so the same video
            // is not coined twice.
            attemptKey in uncertainCoinAttempts -> {
                _uiState.value = _uiState.value.copy(actionMessage = "投币结果尚未确认，请稍后重新进入视频核对")
            }
            attemptKey in confirmedCoinAttempts -> {
                _uiState.value = _uiState.value.copy(actionMessage = "本次会话已确认投币成功")
            }
            attemptKey in coinOperationsInFlight || _uiState.value.coinActionInProgress -> Unit
            else -> {
                // Open the coin confirmation, remembering whether it was opened from the settings panel.
                _uiState.value = _uiState.value.copy(
                    controlsVisible = true,
                    settingsPanelVisible = false,
                    modalOriginSettingsPanel = _uiState.value.settingsPanelVisible,
                    selectedCoinCount = _uiState.value.defaultCoinNumber.coerceIn(1, 2),
                    coinConfirmationVisible = true,
                    actionMessage = null,
                )
                // Stop the auto-hide so the controls stay up while the confirmation is shown.
                controlsHideJob?.cancel()
            }
        }
    }

    private fun dismissCoinConfirmation() {
        // The dialog cannot be closed while a coin request is running.
        if (_uiState.value.coinActionInProgress) return
        _uiState.value = _uiState.value.copy(
            coinConfirmationVisible = false,
        )
        restoreModalOrigin()
    }


}
