/*
 * Switches to targetId. The current account's cookies are snapshotted if they hold session data,
 * then the store is cleared and refilled from the target's snapshot. The target then becomes
 * active with a signed-out session.
 */
package com.example.bilitv.core.auth.impl

import com.example.bilitv.core.model.UserSession

internal class SwitchAccountStep(
    private val previousId: String?,
    private val repository: WebQrSessionRepository,
    private val targetId: String
) {
    suspend operator fun invoke() {
        if (previousId != null && repository.httpClient.cookieStore.hasSessData()) {
            repository.httpClient.cookieStore.saveAccountSnapshot(previousId)
        }
        repository.httpClient.cookieStore.clear()
        // A missing target snapshot throws before the active id changes, with the store already
        // cleared.
        check(repository.httpClient.cookieStore.restoreAccountSnapshot(targetId)) {
            "Saved account session is unavailable"
        }
        repository.persistActiveAccountId(targetId)
        synchronized(repository.sessionLock) {
            repository.sessionEpoch += 1
            repository._session.value = UserSession(false, null, null, null)
        }
    }
}
