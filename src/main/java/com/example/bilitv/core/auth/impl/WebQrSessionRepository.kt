/*
 * Implements SessionRepository for web QR login and switching between several accounts. It exposes
 * the current session and the saved-account list as StateFlows, and keeps the active account id
 * and the saved accounts in SharedPreferences, with per-account snapshots held by the cookie
 * store. Switching, QR preparation, QR restore, QR success and logout each hold
 * accountOperationMutex and run their step inside apiExecutor.withAccountSwitch.
 * refreshSessionInternal reads the nav endpoint and publishes a session only if sessionEpoch has
 * not changed meanwhile. createWebQr sets aside a logged-in account, and pollWebQr either keeps
 * the new login or puts that account back.
 */
package com.example.bilitv.core.auth.impl

import android.content.Context
import android.util.Log
import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.auth.SavedAccount
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.model.QrLoginState
import com.example.bilitv.core.model.UserSession
import com.example.bilitv.core.model.WebQrChallenge
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.NavData
import com.example.bilitv.core.network.dto.WebQrGenerateData
import com.example.bilitv.core.network.dto.WebQrPollData
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/** QR poll codes of the web login. */
private const val QR_CODE_WAITING_SCAN = 86101
private const val QR_CODE_WAITING_CONFIRM = 86090
/**
 * Expired and any unlisted nonzero code end the poll, while the two waiting codes only emit a
 * state and polling goes on.
 */
private const val QR_CODE_EXPIRED = 86038

@Singleton
class WebQrSessionRepository @Inject constructor(
    @ApplicationContext context: Context,
    internal val httpClient: BiliHttpClient,
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
) : SessionRepository {

    /**
     * Unknown fields in the response bodies are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val accountPreferences =
        context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Starts logged out with no user data until a refresh publishes the real state.
     */
    internal val _session = MutableStateFlow(UserSession(false, null, null, null))
    override val session: StateFlow<UserSession> = _session

    /**
     * Read from preferences during construction, so accountPreferences must be initialised first,
     * as its earlier declaration ensures.
     */
    internal val _savedAccounts = MutableStateFlow(readSavedAccounts())
    override val savedAccounts: StateFlow<List<SavedAccount>> = _savedAccounts

    /**
     * Guards sessionEpoch and the compare-then-publish of _session in refreshSessionInternal.
     */
    internal val sessionLock = Any()
    /**
     * A Kotlin Mutex is not reentrant, so a method holding it must not call another method that
     * takes it again.
     */
    private val accountOperationMutex = Mutex()

    /**
     * Read under sessionLock at the start and end of every refresh, and a refresh whose captured
     * value no longer matches is discarded.
     */
    internal var sessionEpoch: Long = 0

    /**
     * Keeps the DedeUserID cookie only as a positive integer, for example "0042" gives "42", while
     * "0", "abc" or a missing cookie gives "guest".
     */
    override fun checkpointAccountKey(): String =
        httpClient.cookieStore.getCookie("api.bilibili.com", "DedeUserID")
            ?.toLongOrNull()?.takeIf { it > 0 }?.toString()
            ?: "guest"

    override suspend fun switchAccount(userId: String) = withContext(Dispatchers.IO) {
        // Invalid ids such as "-5" or "x" are rejected before the mutex is taken.
        val normalizedUserId = userId.toLongOrNull()?.takeIf { it > 0L }?.toString()
            ?: throw IllegalArgumentException("Invalid account id")
        accountOperationMutex.withLock {
            val previousAccountId = currentAccountId()
            // Already on this account with a session cookie present, so nothing is switched or
            // refreshed.
            if (previousAccountId == normalizedUserId && httpClient.cookieStore.hasSessData()) {
                return@withLock
            }
            // Kept so a failed switch can put the earlier session back.
            val previousSession = _session.value
            try {
                apiExecutor.withAccountSwitch {
                    SwitchAccountStep(previousAccountId, this@WebQrSessionRepository, normalizedUserId)()
                }
                // The switch counts only if the nav check confirms a login as exactly the
                // requested user, and otherwise the error below rolls back.
                refreshSessionInternal()
                if (!_session.value.isLoggedIn || _session.value.userId != normalizedUserId) {
                    error("Saved account session expired or could not be verified")
                }
            } catch (error: CancellationException) {
                // Roll back without verifying the restored session on cancellation
                restorePreviousAccount(previousAccountId, previousSession, error, verifyRestoredSession = false)
                // The rollback runs before the exception is rethrown, and rollback errors ride
                // along as suppressed exceptions.
                throw error
            } catch (error: Exception) {
                // Cancellation is caught above; only other failures reach here with
                // verifyRestoredSession = true.
                restorePreviousAccount(previousAccountId, previousSession, error, verifyRestoredSession = true)
                throw error
            }
        }
    }

    /**
     * Set by prepareAccountForQrLogin when a logged-in account was set aside. It is cleared on QR
     * success, or taken and cleared by restoreAccountAfterQrFailure.
     */
    private var qrRestoreAccountId: String? = null

    /**
     * Points the cookie store at the persisted active snapshot, or at null when none was stored.
     */
    init {
        httpClient.cookieStore.setActiveAccountSnapshotId(
            accountPreferences.getString(ACTIVE_ACCOUNT_ID, null)
        )
    }

    override suspend fun createWebQr(): WebQrChallenge = withContext(Dispatchers.IO) {
        // Sets the current account aside before requesting a code, so that every failure below
        // must restore it.
        prepareAccountForQrLogin()
        try {
            // A missing catalog entry throws inside the try block, so it also triggers the
            // restore.
            val policy = EndpointCatalog.all.first { it.id == EndpointId.AUTH_WEB_QR_GENERATE }
            val request = requestFactory.buildRequest(policy)
            val envelope = apiExecutor.executeEnvelope(policy, request) { body ->
                json.decodeFromString(BiliEnvelope.serializer(WebQrGenerateData.serializer()), body)
            }
            if (envelope.code != 0 || envelope.data == null) throw WebQrException("QR generate failed code=${envelope.code}")
            val data = envelope.data!!
            // Remembered so that pollWebQr can attach the URL to its waiting states.
            lastQrUrl = data.url
            WebQrChallenge(url = data.url, key = data.qrcodeKey)
        } catch (error: CancellationException) {
            // Cancellation restores under NonCancellable and keeps restore errors as suppressed,
            // while the original exception is still what gets thrown.
            restoreAccountAfterQrFailureAfterCancellation(error)
            throw error
        } catch (error: Exception) {
            runCatching { restoreAccountAfterQrFailure() }.onFailure(error::addSuppressed)
            throw error
        }
    }

    private var lastQrUrl: String = ""

    /**
     * A cold flow, so each collection starts its own polling loop.
     */
    override fun pollWebQr(key: String): Flow<QrLoginState> = flow {
        // Starts at -1 so the first response code always differs and is emitted.
        var lastCode = -1
        var completed = false
        try {
            // Poll until the code reaches a terminal state; only changes of the code are emitted.
            while (true) {
                val policy = EndpointCatalog.all.first { it.id == EndpointId.AUTH_WEB_QR_POLL }
                val request = requestFactory.buildRequest(policy, mapOf("qrcode_key" to key))
                val envelope = apiExecutor.executeEnvelope(policy, request) { body ->
                    json.decodeFromString(BiliEnvelope.serializer(WebQrPollData.serializer()), body)
                }
                // The nested data code wins over the envelope code, for example envelope code 0
                // with data code 86101 is treated as waiting for a scan.
                val code = envelope.data?.code ?: envelope.code
                // Repeated codes are not re-emitted, so a sequence like 86101, 86101, 86090 emits
                // only WaitingScan and then WaitingConfirm.
                if (code != lastCode) {
                    when (code) {
                        0 -> {
                            accountOperationMutex.withLock {
                                apiExecutor.withAccountSwitch(pollAccountSwitch(this@WebQrSessionRepository))
                                refreshSessionInternal()
                                // Success requires the nav check to confirm a login, and only then
                                // is the set-aside account dropped instead of restored.
                                completed = _session.value.isLoggedIn
                                if (completed) qrRestoreAccountId = null
                            }
                            if (completed) emit(QrLoginState.Success) else {
                                // A login that is not confirmed checks for a suspected SESSDATA
                                // expiry clock problem to pick the message. Both messages are
                                // marked retryable.
                                val suspectedClockSkew = httpClient.cookieStore.sessDataExpirySuspicion()
                                if (suspectedClockSkew) httpClient.cookieStore.markClockSkewSuspect()
                                emit(
                                    QrLoginState.Failed(
                                        retryable = true,
                                        message = if (suspectedClockSkew) {
                                            "登录凭证已获取，但设备时间可能不准确导致验证失败；请校准电视系统时间后重新扫码"
                                        } else {
                                            "登录验证未通过，请重新扫码重试"
                                        },
                                    ),
                                )
                            }
                            break
                        }
                        QR_CODE_EXPIRED -> { emit(QrLoginState.Expired); break }
                        QR_CODE_WAITING_CONFIRM -> emit(QrLoginState.WaitingConfirm(lastQrUrl, key))
                        QR_CODE_WAITING_SCAN -> emit(QrLoginState.WaitingScan(lastQrUrl, key))
                        else -> {
                            // Any other code is a non-retryable failure that carries the code in
                            // its message.
                            emit(QrLoginState.Failed(false, "登录失败（业务码 $code）"))
                            break
                        }
                    }
                    lastCode = code
                }
                // Waits two seconds between polls, and a cancelled collector stops the loop here.
                delay(2000L)
            }
        } catch (cause: Throwable) {
            // After a confirmed login, errors such as a failing downstream emit pass through
            // without restoring the old account.
            if (completed) throw cause
            try {
                // NonCancellable lets the restore finish even though the collector was cancelled,
                // and a cleanup error is attached to the original cause.
                withContext(NonCancellable) { cleanupCancelledPollWebQr() }
            } catch (cleanupError: Throwable) {
                cause.addSuppressed(cleanupError)
            }
            throw cause
        }
        // Expiry or a failed verification leaves the loop normally, so the set-aside account is
        // restored here.
        if (!completed) withContext(NonCancellable) { cleanupCancelledPollWebQr() }
    }.flowOn(Dispatchers.IO)

    override suspend fun logout() = withContext(Dispatchers.IO) {
        accountOperationMutex.withLock {
            val accountId = currentAccountId()
            apiExecutor.withAccountSwitch(logoutAccountSwitch(this@WebQrSessionRepository, accountId))
        }
    }

    /**
     * Only checks for the cookie and makes no network request.
     */
    override fun hasPersistedSession(): Boolean = httpClient.cookieStore.hasSessData()

    override suspend fun refreshSession() {
        refreshSessionInternal()
    }

    /**
     * Network or decode failures leave the session unchanged, while cancellation is rethrown.
     */
    private suspend fun refreshSessionInternal() = withContext(Dispatchers.IO) {
        val capturedEpoch = synchronized(sessionLock) { sessionEpoch }
        val policy = EndpointCatalog.all.first { it.id == EndpointId.ACCOUNT_NAV }
        val request = requestFactory.buildRequest(policy)
        val envelope = try {
            apiExecutor.executeEnvelope(policy, request) { body ->
                json.decodeFromString(BiliEnvelope.serializer(NavData.serializer()), body)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return@withContext
        }
        val data = envelope.data
        val loggedIn = data?.isLogin == true
        // A response that is not logged in, while the SESSDATA cookie looks expired, flags
        // possible device clock skew.
        if (!loggedIn && httpClient.cookieStore.sessDataExpirySuspicion()) {
            httpClient.cookieStore.markClockSkewSuspect()
        }
        // Results from an older session epoch are discarded.
        val newSession = synchronized(sessionLock) {
            // For example, if the epoch was captured as 3 but is now 4, nothing is published or
            // remembered.
            if (capturedEpoch != sessionEpoch) null else UserSession(loggedIn, data?.mid?.toString(), data?.uname, data?.face)
                .also { _session.value = it }
        }
        if (newSession?.isLoggedIn == true) rememberAccount(newSession)
    }

    private suspend fun prepareAccountForQrLogin() {
        accountOperationMutex.withLock {
            // Does nothing without a known positive account id and a SESSDATA cookie, so
            // qrRestoreAccountId is then left unchanged.
            val accountId = currentAccountId() ?: return
            if (!httpClient.cookieStore.hasSessData()) return
            apiExecutor.withAccountSwitch(prepareAccountSwitch(this@WebQrSessionRepository, accountId))
            // Recorded only after the switch step returned without throwing.
            qrRestoreAccountId = accountId
        }
    }

    internal suspend fun restoreAccountAfterQrFailure() {
        accountOperationMutex.withLock {
            val accountId = qrRestoreAccountId ?: return
            // Cleared before the switch, so a failing restore is not attempted a second time.
            qrRestoreAccountId = null
            apiExecutor.withAccountSwitch(restoreAccountSwitch(this@WebQrSessionRepository, accountId))
            refreshSessionInternal()
        }
    }

    /** An expired, failed or cancelled QR login puts back the account that prepare set aside. */
    private suspend fun cleanupCancelledPollWebQr() = RestoreAfterQrFailureStep(this)()

    private suspend fun restoreAccountAfterQrFailureAfterCancellation(cause: CancellationException) {
        try {
            withContext(NonCancellable) { restoreAccountAfterQrFailure() }
        } catch (error: Throwable) {
            cause.addSuppressed(error)
        }
    }

    /**
     * Errors during rollback never replace the original failure and are added to it as suppressed.
     * The refresh runs only when requested, a previous account existed, and a session cookie is
     * present again.
     */
    private suspend fun restorePreviousAccount(
        previousAccountId: String?,
        previousSession: UserSession,
        originalFailure: Exception,
        verifyRestoredSession: Boolean,
    ) {
        runCatching {
            withContext(NonCancellable) {
                apiExecutor.withAccountSwitch(
                    restorePreviousSwitch(this@WebQrSessionRepository, previousAccountId, previousSession),
                )
                if (verifyRestoredSession && previousAccountId != null &&
                    httpClient.cookieStore.hasSessData()
                ) {
                    refreshSessionInternal()
                }
            }
        }.onFailure(originalFailure::addSuppressed)
    }

    /**
     * Prefers the published session's user id over the cookie, and returns null unless the result
     * is a positive integer.
     */
    private fun currentAccountId(): String? =
        (_session.value.userId ?: httpClient.cookieStore.getCookie("api.bilibili.com", "DedeUserID"))
            ?.toLongOrNull()?.takeIf { it > 0 }?.toString()

    /**
     * Stores the snapshot and the active id first, and a failed commit is logged and rethrown
     * before the saved list is touched.
     */
    private fun rememberAccount(session: UserSession) {
        val userId = session.userId?.toLongOrNull()?.takeIf { it > 0 }?.toString() ?: return
        try {
            httpClient.cookieStore.saveAccountSnapshot(userId)
            persistActiveAccountId(userId)
        } catch (error: IllegalStateException) {
            runCatching { Log.w("CookieStore", "account snapshot persist failed: ${error.message}") }
            throw error
        }
        // A blank or missing user name falls back to a numbered label.
        val name = session.userName?.takeIf { it.isNotBlank() } ?: "账号 $userId"
        val remembered = SavedAccount(userId, name, session.avatarUrl)
        // Replaces any earlier entry for the same user and moves it to the end, so [A, B] after
        // remembering A becomes [B, A].
        persistSavedAccounts(_savedAccounts.value.filterNot { it.userId == userId } + remembered)
    }

    /**
     * commit() writes synchronously, and the check throws IllegalStateException if it reports
     * failure, before the cookie store is updated.
     */
    internal fun persistActiveAccountId(accountId: String?) {
        check(
            accountPreferences.edit().apply {
                if (accountId == null) remove(ACTIVE_ACCOUNT_ID) else putString(ACTIVE_ACCOUNT_ID, accountId)
            }.commit()
        ) { "Failed to persist active account" }
        httpClient.cookieStore.setActiveAccountSnapshotId(accountId)
    }

    /**
     * The flow changes only after the write commits, so observers never see a list that was not
     * stored.
     */
    internal fun persistSavedAccounts(accounts: List<SavedAccount>) {
        val encoded = JSONArray().apply {
            accounts.forEach { account ->
                put(
                    JSONObject()
                        .put("userId", account.userId)
                        .put("userName", account.userName)
                        .put("avatarUrl", account.avatarUrl),
                )
            }
        }.toString()
        check(
            accountPreferences.edit()
                .putString(SAVED_ACCOUNTS, encoded)
                .commit()
        ) { "Failed to persist saved accounts" }
        _savedAccounts.value = accounts
    }

    /**
     * Any parse error yields an empty list. Entries without a positive numeric userId are skipped,
     * and for duplicate ids the first entry is kept.
     */
    private fun readSavedAccounts(): List<SavedAccount> = runCatching {
        val array = JSONArray(accountPreferences.getString(SAVED_ACCOUNTS, "[]"))
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val userId = item.optString("userId").toLongOrNull()?.takeIf { it > 0 }?.toString() ?: continue
                add(
                    SavedAccount(
                        userId = userId,
                        userName = item.optString("userName").ifBlank { "账号 $userId" },
                        avatarUrl = item.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
                    ),
                )
            }
        }.distinctBy { it.userId }
    }.getOrDefault(emptyList())

    private companion object {
        const val ACCOUNT_PREFERENCES = "bilitv_accounts"
        const val SAVED_ACCOUNTS = "saved_accounts_v1"
        const val ACTIVE_ACCOUNT_ID = "active_account_id"
    }
}

/**
 * The bodies that ApiExecutor.withAccountSwitch runs while requests are held back, one step each.
 */
internal fun prepareAccountSwitch(repository: WebQrSessionRepository, accountId: String): suspend () -> Unit =
    { PrepareAccountForQrLoginStep(repository, accountId)() }

/**
 * Each factory wraps its step in a plain suspend lambda, so the step object is built only when
 * withAccountSwitch invokes it.
 */
internal fun pollAccountSwitch(repository: WebQrSessionRepository): suspend () -> Unit =
    { AdvanceEpochStep(repository)() }

internal fun restoreAccountSwitch(repository: WebQrSessionRepository, accountId: String): suspend () -> Unit =
    { RestoreAccountAfterQrFailureStep(repository, accountId)() }

internal fun restorePreviousSwitch(
    repository: WebQrSessionRepository,
    previousId: String?,
    previousSession: UserSession,
): suspend () -> Unit = { RestorePreviousAccountStep(repository, previousId, previousSession)() }

internal fun logoutAccountSwitch(repository: WebQrSessionRepository, accountId: String?): suspend () -> Unit =
    { LogoutAccountStep(repository, accountId)() }
