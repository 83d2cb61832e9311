package com.example.bilitv.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.content.AccountRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val accountRepository: AccountRepository,
) : ViewModel() {
    /**
     * Keyed by "$accountKey:$bvid". In-flight blocks a concurrent duplicate, confirmed remembers a
     * success for this session, and uncertain blocks resubmission while the outcome is unknown.
     */
    private val coinOperationsInFlight = mutableSetOf<String>()
    private val confirmedCoinAttempts = mutableSetOf<String>()
    private val uncertainCoinAttempts = mutableSetOf<String>()

    // Checks whether a coin can be given, records the attempt, sends the request in the
    // background and, if the request fails, re-reads the interaction state to settle the UI.
    private fun confirmCoin() {
        val state = _uiState.value
        if (!state.coinConfirmationVisible || state.coinActionInProgress) return
        // Season content, a missing login or unloaded interaction state closes the dialog without
        // coining.
        if (currentSeasonId > 0L || !ensureLoggedIn("投币") || !ensureInteractionStatusLoaded()) {
            _uiState.value = _uiState.value.copy(coinConfirmationVisible = false)
            return
        }
        val bvid = currentBvid.ifBlank { return }
        val aid = currentAid.takeIf { it > 0L } ?: return
        val sourceGeneration = sourceGeneration
        val accountKey = observedInteractionAccountKey
        val attemptKey = "$accountKey:$bvid"
        if (_uiState.value.isCoined || attemptKey in uncertainCoinAttempts || attemptKey in confirmedCoinAttempts) {
            _uiState.value = _uiState.value.copy(
                coinConfirmationVisible = false,
                infoMessage = when {
                    attemptKey in uncertainCoinAttempts -> "投币结果仍未确认，暂不重复提交"
                    attemptKey in confirmedCoinAttempts -> "本次会话已确认投币成功"
                    else -> "投币后无法退回"
                }
            )
            return
        }
        // add returns false when the same key is already being sent, so a second confirm does
        // nothing.
        if (!coinOperationsInFlight.add(attemptKey)) return

        // Only 1 or 2 coins are ever requested, whatever the UI holds.
        val selectedCoin = state.selectedCoinNumber.coerceIn(1, 2)
        val beforeCoinCount = state.coinCount
        // The attempt stays uncertain until the request or a later state check settles it.
        uncertainCoinAttempts += attemptKey
        _uiState.value = _uiState.value.copy(
            coinActionInProgress = true,
            infoMessage = null
        )
        viewModelScope.launch {
            val belongsToCurrentSource = {
                sourceGeneration == this@PlayerViewModel.sourceGeneration &&
                    currentBvid == bvid &&
                    accountKey == observedInteractionAccountKey
            }
            // Stricter than belongsToCurrentSource: the aid must also match, because the re-read
            // counts came from that aid.
            val belongsToCurrentState = {
                sourceGeneration == this@PlayerViewModel.sourceGeneration &&
                    currentBvid == bvid &&
                    currentAid == aid &&
                    accountKey == observedInteractionAccountKey
            }
            try {
                try {
                    accountRepository.addCoin(bvid, selectedCoin)
                    uncertainCoinAttempts -= attemptKey
                    confirmedCoinAttempts += attemptKey
                    if (belongsToCurrentSource()) _uiState.value = _uiState.value.copy(
                        isCoined = true,
                        coinCount = (beforeCoinCount + selectedCoin).coerceAtMost(2),
                        coinConfirmationVisible = false,
                        coinActionInProgress = false,
                        infoMessage = null
                    )
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it is not treated as a failed request or trigger
                    // a state re-read.
                    throw error
                } catch (error: Exception) {
                    // The state is re-read only if the same account is still observed; otherwise
                    // there is nothing to compare against.
                    val updated = if (accountKey == observedInteractionAccountKey) {
                        try {
                            accountRepository.getVideoInteractionState(aid)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (lookupError: Exception) {
                            null
                        }
                    } else {
                        null
                    }
                    // A negative count from the server is treated as 0.
                    val afterCoinCount = updated?.coinCount?.coerceAtLeast(0)
                    if (afterCoinCount != null && accountKey == observedInteractionAccountKey) {
                        // A failed request is settled only when the re-read count rose by at least
                        // the requested coins (success) or did not change (not applied). A partial
                        // rise, e.g. before 0, selected 2, after 1, leaves the attempt uncertain,
                        // so it cannot be resubmitted.
                        if (afterCoinCount - beforeCoinCount >= selectedCoin || afterCoinCount == beforeCoinCount) {
                            uncertainCoinAttempts -= attemptKey
                            if (afterCoinCount - beforeCoinCount >= selectedCoin) confirmedCoinAttempts += attemptKey
                        }
                    }
                    if (belongsToCurrentState()) {
                        when {
                            afterCoinCount != null && afterCoinCount - beforeCoinCount >= selectedCoin -> {
                                _uiState.value = _uiState.value.copy(
                                    isCoined = afterCoinCount > 0,
                                    coinCount = afterCoinCount,
                                    coinConfirmationVisible = false,
                                    coinActionInProgress = false,
                                    infoMessage = null
                                )
                            }
                            afterCoinCount != null && afterCoinCount != beforeCoinCount -> {
                                _uiState.value = _uiState.value.copy(
                                    isCoined = afterCoinCount > 0,
                                    coinCount = afterCoinCount,
                                    coinConfirmationVisible = false,
                                    coinActionInProgress = false,
                                    infoMessage = "投币数量与请求不一致，已停止重复提交，请重新进入视频核对"
                                )
                            }
                            afterCoinCount != null && afterCoinCount == beforeCoinCount -> {
                                _uiState.value = _uiState.value.copy(
                                    isCoined = afterCoinCount > 0,
                                    coinCount = afterCoinCount,
                                    coinConfirmationVisible = false,
                                    coinActionInProgress = false,
                                    infoMessage = "核对确认本次未投币；如仍需操作，请手动重新确认"
                                )
                            }
                            else -> {
                                _uiState.value = _uiState.value.copy(
                                    coinConfirmationVisible = false,
                                    coinActionInProgress = false,
                                    infoMessage = "投币结果无法确认，已禁止重复提交；请重新进入视频核对"
                                )
                            }
                        }
                    }
                }
            } finally {
                // The in-flight key is always released, even on cancellation. An unsettled attempt
                // stays in uncertainCoinAttempts.
                coinOperationsInFlight -= attemptKey
                if (belongsToCurrentSource() && _uiState.value.coinActionInProgress) {
                    _uiState.value = _uiState.value.copy(coinActionInProgress = false)
                }
                if (belongsToCurrentSource()) restoreModalOrigin()
            }
        }
    }

}
