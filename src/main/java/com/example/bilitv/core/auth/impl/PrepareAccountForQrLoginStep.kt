/*
 * Runs before a QR login. The current cookies are stored under accountId before clear wipes them,
 * so the two calls must stay in this order. The session then resets to signed-out.
 */
package com.example.bilitv.core.auth.impl

import com.example.bilitv.core.model.UserSession

/**
 * Snapshots the given account before clearing the cookies for QR login.
 */
internal class PrepareAccountForQrLoginStep(
    private val repository: WebQrSessionRepository,
    private val accountId: String
) {
    suspend operator fun invoke() {
        repository.httpClient.cookieStore.saveAccountSnapshot(accountId)
        repository.httpClient.cookieStore.clear()
        synchronized(repository.sessionLock) {
            repository.sessionEpoch += 1
            repository._session.value = UserSession(false, null, null, null)
        }
    }
}
