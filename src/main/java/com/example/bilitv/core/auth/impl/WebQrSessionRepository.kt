package com.example.bilitv.core.auth.impl

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * These codes are not read within WebQrSessionRepository.
 */
private const val QR_CODE_WAITING_SCAN = 86101
private const val QR_CODE_WAITING_CONFIRM = 86090
private const val QR_CODE_EXPIRED = 86038

class WebQrSessionRepository {

    suspend fun switchAccount(userId: String) {
        // Accepts only a positive Long and re-renders it, so "007" becomes "7"; zero, negative or
        // non-numeric ids throw.
        val normalizedUserId = userId.toLongOrNull()?.takeIf { it > 0L }?.toString()
            ?: throw IllegalArgumentException("Invalid account id")
        accountOperationMutex.withLock {
            val previousAccountId = currentAccountId()
            // Skips the switch only when already on this account and the cookie store still has
            // session data.
            if (previousAccountId == normalizedUserId && httpClient.cookieStore.hasSessData()) {
                return@withLock
            }
            // Captured before the restore so a failed switch can reinstate it.
            val previousSession = _session.value
            try {
                apiExecutor.withAccountSwitch {
                    withContext(Dispatchers.IO) {
                        httpClient.cookieStore.restoreSavedSession(normalizedUserId)
                    }
                }
                refreshSessionInternal()
                // Verified only if logged in as exactly the requested id.
                if (!_session.value.isLoggedIn || _session.value.userId != normalizedUserId) {
                    error("Saved account session expired or could not be verified")
                }
            } catch (error: CancellationException) {
                // Roll back without clearing the saved session on cancellation
                restorePreviousAccount(previousAccountId, previousSession, error, clearOnFailure = false)
                throw error
            } catch (error: Exception) {
                // Cancellation is caught above; only other failures reach here with clearOnFailure
                // = true.
                restorePreviousAccount(previousAccountId, previousSession, error, clearOnFailure = true)
                throw error
            }
        }
    }
}
