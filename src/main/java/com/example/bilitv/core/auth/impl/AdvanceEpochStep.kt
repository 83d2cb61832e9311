/*
 * Moves the cookie store to a new account epoch, then, under sessionLock, increments sessionEpoch
 * and resets the published session to signed-out.
 */
package com.example.bilitv.core.auth.impl

import com.example.bilitv.core.model.UserSession

internal class AdvanceEpochStep(
    private val repository: WebQrSessionRepository
) {
    suspend operator fun invoke() {
        repository.httpClient.cookieStore.advanceAccountEpoch()
        synchronized(repository.sessionLock) {
            repository.sessionEpoch += 1
            repository._session.value = UserSession(false, null, null, null)
        }
    }
}
