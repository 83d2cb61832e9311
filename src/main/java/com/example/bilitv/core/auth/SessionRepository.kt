package com.example.bilitv.core.auth

import com.example.bilitv.core.model.QrLoginState
import com.example.bilitv.core.model.UserSession
import com.example.bilitv.core.model.WebQrChallenge
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf

interface SessionRepository {
    val session: StateFlow<UserSession>
    /**
     * Defaults to one empty list, so implementations without multiple accounts list nothing.
     */
    val savedAccounts: Flow<List<SavedAccount>> get() = flowOf(emptyList())

    fun hasPersistedSession(): Boolean

    suspend fun createWebQr(): WebQrChallenge
    fun pollWebQr(key: String): Flow<QrLoginState>
    suspend fun refreshSession()

    /**
     * User id of the logged-in account, or "guest" when no account is
     * logged in or the id is blank.
     */
    fun checkpointAccountKey(): String = session.value.userId?.takeIf { session.value.isLoggedIn && it.isNotBlank() } ?: "guest"

    /**
     * Default throws UnsupportedOperationException; implementations must override this to support
     * switching accounts.
     */
    suspend fun switchAccount(userId: String) {
        throw UnsupportedOperationException("Account switching is unavailable")
    }

    suspend fun logout()
}
