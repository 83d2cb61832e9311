/*
 * Wipes the cookie store, reloads the snapshot for accountId, marks that account active and resets
 * the session to signed-out.
 */
package com.example.bilitv.core.auth.impl

import com.example.bilitv.core.model.UserSession

/**
 * Restores the given account from its saved snapshot.
 */
internal class RestoreAccountAfterQrFailureStep(
    private val repository: WebQrSessionRepository,
    private val accountId: String
) {
    suspend operator fun invoke() {
        repository.httpClient.cookieStore.clear()
        // check throws IllegalStateException if no snapshot is restored, so the active id and
        // session are then left unchanged.
        check(repository.httpClient.cookieStore.restoreAccountSnapshot(accountId)) {
            "Previous account session could not be restored"
        }
        repository.persistActiveAccountId(accountId)
        synchronized(repository.sessionLock) {
            repository.sessionEpoch += 1
            repository._session.value = UserSession(false, null, null, null)
        }
    }
}
