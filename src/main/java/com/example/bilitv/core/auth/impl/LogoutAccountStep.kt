/*
 * Logs out one account: the cookie store drops it, the session resets to signed-out, it leaves the
 * saved list, and no account is marked active.
 */
package com.example.bilitv.core.auth.impl

import com.example.bilitv.core.model.UserSession

internal class LogoutAccountStep(
    private val repository: WebQrSessionRepository,
    private val accountId: String?
) {
    suspend operator fun invoke() {
        repository.httpClient.cookieStore.logoutAccount(accountId)
        synchronized(repository.sessionLock) {
            repository.sessionEpoch += 1
            repository._session.value = UserSession(false, null, null, null)
        }
        // A null accountId removes only saved accounts whose userId is null.
        val nextAccounts = repository._savedAccounts.value.filterNot { it.userId == accountId }
        repository.persistSavedAccounts(nextAccounts)
        repository.persistActiveAccountId(null)
    }
}
