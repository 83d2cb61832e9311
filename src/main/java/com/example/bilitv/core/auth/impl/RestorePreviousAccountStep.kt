/*
 * Puts back the previously active account. The cookie store is wiped and previousId's snapshot is
 * reloaded, and the active id and session depend on whether that worked.
 */
package com.example.bilitv.core.auth.impl

import com.example.bilitv.core.model.UserSession

internal class RestorePreviousAccountStep(
    private val repository: WebQrSessionRepository,
    private val previousId: String?,
    private val previousSession: UserSession
) {
    suspend operator fun invoke() {
        repository.httpClient.cookieStore.clear()
        // A null previousId skips the restore and counts as failure, so no account stays active.
        val restored = previousId != null && repository.httpClient.cookieStore.restoreAccountSnapshot(previousId)
        repository.persistActiveAccountId(if (restored) previousId else null)
        synchronized(repository.sessionLock) {
            repository.sessionEpoch += 1
            repository._session.value = if (restored) {
                previousSession
            } else {
                UserSession(false, null, null, null)
            }
        }
    }
}
