/*
 * Holds OkHttp cookies in memory, grouped by a domain key, and writes each change to storage as an
 * encrypted JSON snapshot. The CookieJar callbacks, the manual setters and the account methods all
 * change one map under one lock, both taken from the state that CookieStoreStateRegistry returns
 * for the storage identity. Per-account snapshots are written only while the live cookies carry
 * that account's DedeUserID and a SESSDATA that applies to api.bilibili.com. Restoring a snapshot
 * replaces the live map and bumps accountEpoch. Persistence errors are recorded for
 * persistenceHealth rather than thrown.
 */
package com.example.bilitv.core.network

import android.content.Context
import android.util.Log
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CookieStore(
    private val snapshotStorage: CookieSnapshotStorage,
    private val snapshotCipher: RecoveringCookieSnapshotCipher
) : CookieJar {
    constructor(context: Context) : this(
        SharedPreferencesCookieSnapshotStorage(context.applicationContext),
        RecoveringCookieSnapshotCipher(
            compatibleCookieSnapshotCipher(context.applicationContext, COOKIE_KEY_ALIAS)
        )
    )

    /**
     * The lock, map and loaded flag come from this shared state rather than being created per
     * instance, so every access below synchronizes on storeState.lock.
     */
    private val storeState: CookieStoreState =
        CookieStoreStateRegistry.stateFor(snapshotStorage.storageIdentity)
    private val json = Json { ignoreUnknownKeys = true }
    private val cookieLock = storeState.lock
    private val cookiesByDomain = storeState.cookiesByDomain

    /**
     * Null means changes are not mirrored into any account snapshot. It is set by
     * setActiveAccountSnapshotId, saveAccountSnapshot and restoreAccountSnapshot, and reset by
     * clear and logoutAccount.
     */
    @Volatile
    private var activeAccountSnapshotId: String? = null
    @Volatile
    private var accountEpoch: Long = 0

    /**
     * Holds only the most recent failure, and a later successful write does not reset it.
     */
    @Volatile
    private var persistenceFailure: CookiePersistenceHealth? = null

    @Volatile
    private var clockSkewSuspectedAtMs: Long = 0

    fun persistenceHealth(): CookiePersistenceHealth? = persistenceFailure
    fun clockSkewSuspectedAtMs(): Long = clockSkewSuspectedAtMs

    /**
     * The detail keeps the exception's simple class name plus at most 160 characters of its
     * message. Any exception thrown by Log.w is swallowed, so recording a failure never throws.
     */
    private fun logPersistenceFailure(stage: String, failure: Throwable) {
        val detail = "${failure::class.java.simpleName}: ${failure.message.orEmpty().take(160)}"
        persistenceFailure = CookiePersistenceHealth(
            System.currentTimeMillis(),
            stage,
            detail
        )
        runCatching { Log.w("CookieStore", "cookie persistence failed stage=$stage detail=$detail") }
    }

    /**
     * True when some SESSDATA in any domain has an expiry that is positive but already past, for
     * example expiresAt 1000 with now 5000. An expiresAt of zero or less falls outside 1 until now
     * and is never counted.
     */
    fun sessDataExpirySuspicion(): Boolean {
        val now = System.currentTimeMillis()
        return synchronized(cookieLock) {
            cookiesByDomain.values.flatten().any {
                it.name == "SESSDATA" && it.expiresAt in 1 until now
            }
        }
    }

    /**
     * Only records the time. Nothing in this class reads the value except
     * clockSkewSuspectedAtMs().
     */
    fun markClockSkewSuspect() {
        clockSkewSuspectedAtMs = System.currentTimeMillis()
        runCatching { Log.w("CookieStore", "clock skew suspected: nav reports login but local SESSDATA judged expired") }
    }

    /**
     * The check and set run inside the lock, so the snapshot is loaded at most once per shared
     * state. This block must stay below the field declarations it uses, because Kotlin runs
     * initializers in textual order.
     */
    init {
        synchronized(cookieLock) {
            if (!storeState.loaded) {
                loadFromDisk()
                storeState.loaded = true
            }
        }
    }

    /**
     * Keys by the cookie domain without a leading dot and replaces any entry with the same name
     * and path under that key. The whole batch is written once at the end.
     */
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return

        synchronized(cookieLock) {
            cookies.forEach { cookie ->
                val domainKey = cookie.domain.removePrefix(".")
                val existing = cookiesByDomain[domainKey].orEmpty()
                val updated = existing.toMutableList()
                updated.removeAll { it.name == cookie.name && it.path == cookie.path }
                updated.add(cookie)
                cookiesByDomain[domainKey] = updated
            }
            persistToDisk()
        }
    }

    /**
     * Gathers every domain's list and leaves matching of host, path, expiry and security to
     * CookieRequestPolicy.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        return synchronized(cookieLock) {
            val all = cookiesByDomain.values.flatten()
            CookieRequestPolicy.matching(all, url, now)
        }
    }

    fun getCookie(host: String, name: String): String? {
        val now = System.currentTimeMillis()
        synchronized(cookieLock) {
            return findApplicableCookie(host, name, now)?.value
        }
    }

    fun getCookieInfo(host: String, name: String): Cookie? {
        val now = System.currentTimeMillis()
        synchronized(cookieLock) {
            return findApplicableCookie(host, name, now)
        }
    }

    /**
     * Callers must already hold cookieLock. A host that HttpUrl rejects yields null instead of an
     * exception.
     */
    private fun findApplicableCookie(host: String, name: String, now: Long): Cookie? {
        val url = runCatching {
            HttpUrl.Builder().scheme("https").host(host).build()
        }.getOrNull() ?: return null
        val all = cookiesByDomain.values.flatten()
        // Prefer the most specific path, then the longest domain.
        return CookieRequestPolicy.matching(all, url, now)
            .asSequence()
            .filter { it.name == name }
            .maxWithOrNull(compareBy<Cookie> { it.path.length }.thenBy { it.domain.length })
    }

    /**
     * Keys by the raw host string, unlike saveFromResponse, and always uses path "/". Because no
     * expiry is given, the cookie is built without one.
     */
    fun setCookie(host: String, name: String, value: String) {
        val cookie = Cookie.Builder()
            .name(name)
            .value(value)
            .domain(host)
            .path("/")
            .build()

        synchronized(cookieLock) {
            val currentList = cookiesByDomain[host]?.toMutableList() ?: mutableListOf()
            currentList.removeAll { it.name == cookie.name && it.path == cookie.path }
            currentList.add(cookie)
            cookiesByDomain[host] = currentList
            persistToDisk()
        }
    }

    /**
     * Same replacement rule as setCookie, with expiresAt passed to OkHttp as epoch milliseconds.
     */
    fun setCookieWithExpiry(host: String, name: String, value: String, expiresAt: Long) {
        val cookie = Cookie.Builder()
            .name(name)
            .value(value)
            .domain(host)
            .path("/")
            .expiresAt(expiresAt)
            .build()

        synchronized(cookieLock) {
            val currentList = cookiesByDomain[host]?.toMutableList() ?: mutableListOf()
            currentList.removeAll { it.name == cookie.name && it.path == cookie.path }
            currentList.add(cookie)
            cookiesByDomain[host] = currentList
            persistToDisk()
        }
    }

    /**
     * Wipes storage before memory. No empty snapshot is written afterwards, and the epoch bump
     * lets holders of an older epoch notice the reset.
     */
    fun clear() {
        synchronized(cookieLock) {
            snapshotStorage.clear()
            cookiesByDomain.clear()
            activeAccountSnapshotId = null
            accountEpoch += 1
        }
    }

    /**
     * With a null id this behaves like clear(). Otherwise only that account's stored data is
     * cleared, though the live cookies are always dropped. An invalid id throws before anything
     * changes.
     */
    fun logoutAccount(accountId: String?) {
        val accountKey = accountId?.validatedAccountId()
        synchronized(cookieLock) {
            if (accountKey == null) snapshotStorage.clear() else snapshotStorage.clearAccount(accountKey)
            cookiesByDomain.clear()
            activeAccountSnapshotId = null
            accountEpoch += 1
        }
    }

    /**
     * Matches by domain key only, ignoring path and the secure flag. For example, host
     * api.bilibili.com matches key bilibili.com through the ".bilibili.com" suffix, but
     * xbilibili.com does not. Cookies whose expiry equals now are still included.
     */
    fun getCookiesForHost(host: String): List<Cookie> {
        val now = System.currentTimeMillis()
        synchronized(cookieLock) {
            return cookiesByDomain.filter { (domain, _) ->
                host == domain || host.endsWith(".$domain")
            }.values.flatten().filter { it.expiresAt >= now }
        }
    }

    /**
     * Produces a string such as "a=1; b=2", or an empty string when no cookie matches.
     */
    fun cookieHeaderFor(host: String): String {
        return getCookiesForHost(host)
            .joinToString("; ") { "${it.name}=${it.value}" }
    }

    fun hasSessData(): Boolean {
        val now = System.currentTimeMillis()
        synchronized(cookieLock) {
            return findApplicableCookie("api.bilibili.com", "SESSDATA", now) != null
        }
    }

    fun accountEpoch(): Long = accountEpoch

    fun advanceAccountEpoch() {
        synchronized(cookieLock) { accountEpoch += 1 }
    }

    /**
     * Records the id even when the cookies do not match it yet. In that case nothing is written
     * here, and persistToDisk mirrors into the account snapshot later, once the cookies do match.
     * An invalid id throws before any state changes.
     */
    fun setActiveAccountSnapshotId(accountId: String?) {
        val accountKey = accountId?.validatedAccountId()
        synchronized(cookieLock) {
            activeAccountSnapshotId = accountKey
            if (accountKey != null && cookiesByDomain.values.flatten().matchesAccount(accountKey)) {
                snapshotStorage.writeAccountSnapshot(
                    accountKey,
                    snapshotCipher.encrypt(encodeCookies())
                )
            }
        }
    }

    /**
     * Throws IllegalStateException when the live cookies belong to another account. The snapshot
     * is written before the id is recorded, so a failed write keeps the previous active id.
     */
    fun saveAccountSnapshot(accountId: String) {
        val accountKey = accountId.validatedAccountId()
        synchronized(cookieLock) {
            val cookies = cookiesByDomain.values.flatten()
            if (!cookies.matchesAccount(accountKey)) {
                error("Active cookies do not belong to this account")
            }
            snapshotStorage.writeAccountSnapshot(
                accountKey,
                snapshotCipher.encrypt(encodeCookies())
            )
            activeAccountSnapshotId = accountKey
        }
    }

    /**
     * Decryption and the identity check run outside the lock. The method returns false only when
     * no snapshot exists; a decode failure or an identity mismatch throws.
     */
    fun restoreAccountSnapshot(accountId: String): Boolean {
        val accountKey = accountId.validatedAccountId()
        val encrypted = snapshotStorage.readAccountSnapshot(accountKey) ?: return false
        val decoded = runCatching {
            val raw = snapshotCipher.decrypt(encrypted)
            json.decodeFromString(
                MapSerializer(String.serializer(), ListSerializer(CookieSnapshot.serializer())),
                raw
            ).mapValues { (_, cookies) -> cookies.map { it.toOkHttpCookie() }.toMutableList() }
        }.getOrElse {
            throw IllegalStateException("Saved account session could not be restored", it)
        }

        val restoredCookies = decoded.values.flatten()
        if (!restoredCookies.matchesAccount(accountKey)) {
            throw IllegalStateException("Saved account session identity does not match")
        }

        synchronized(cookieLock) {
            // Copies each list so that a rollback restores the map exactly as it was before
            // putAll.
            val previous = cookiesByDomain.mapValues { it.value.toMutableList() }
            cookiesByDomain.clear()
            cookiesByDomain.putAll(decoded)
            try {
                // Only the main snapshot is written here; the account snapshot is left as read.
                snapshotStorage.writeEncryptedSnapshot(snapshotCipher.encrypt(encodeCookies()))
                activeAccountSnapshotId = accountKey
                accountEpoch += 1
            } catch (error: Exception) {
                cookiesByDomain.clear()
                cookiesByDomain.putAll(previous)
                throw IllegalStateException("Active account session could not be persisted", error)
            }
        }
        return true
    }

    fun removeAccountSnapshot(accountId: String) {
        snapshotStorage.removeAccountSnapshot(accountId.validatedAccountId())
    }

    /**
     * Canonicalizes the id as a positive Long. For example, "007" becomes "7", while "0", "-3" and
     * "abc" throw IllegalArgumentException.
     */
    private fun String.validatedAccountId(): String {
        val value = toLongOrNull()?.takeIf { it > 0 } ?: throw IllegalArgumentException("Invalid account id")
        return value.toString()
    }

    private fun Collection<Cookie>.matchesAccount(accountId: String): Boolean {
        val url = HttpUrl.Builder().scheme("https").host("api.bilibili.com").build()
        val applicable = CookieRequestPolicy.matching(this, url, System.currentTimeMillis())
        val selectedUid = applicable.filter { it.name == "DedeUserID" }.maxByOrNull { it.path.length }?.value
        return selectedUid == accountId && applicable.any { it.name == "SESSDATA" }
    }

    /**
     * Callers hold cookieLock. The map keys are kept as they are, and each cookie's fields are
     * copied into a CookieSnapshot.
     */
    private fun encodeCookies(): String {
        val snapshot = cookiesByDomain.mapValues { (_, cookies) ->
            cookies.map { cookie ->
                CookieSnapshot(
                    name = cookie.name,
                    value = cookie.value,
                    domain = cookie.domain,
                    path = cookie.path,
                    expiresAt = cookie.expiresAt,
                    secure = cookie.secure,
                    httpOnly = cookie.httpOnly,
                    hostOnly = cookie.hostOnly,
                    persistent = cookie.persistent
                )
            }
        }

        return json.encodeToString(
            MapSerializer(
                String.serializer(),
                ListSerializer(
                    CookieSnapshot.serializer()
                )
            ),
            snapshot
        )
    }

    /**
     * Every caller already holds cookieLock, and JVM monitors are reentrant. Errors are recorded
     * rather than thrown, so the in-memory change stays even when the write fails.
     */
    private fun persistToDisk() {
        synchronized(cookieLock) {
            try {
                val encrypted = snapshotCipher.encrypt(encodeCookies())
                snapshotStorage.writeEncryptedSnapshot(encrypted)
                // Mirror into the active account's snapshot only while the cookies still belong to it.
                activeAccountSnapshotId?.let { accountKey ->
                    val cookies = cookiesByDomain.values.flatten()
                    // The same encrypted bytes go to both slots, which keeps the account copy
                    // identical to the main snapshot.
                    if (cookies.matchesAccount(accountKey)) {
                        snapshotStorage.writeAccountSnapshot(accountKey, encrypted)
                    }
                }
            } catch (error: Throwable) {
                logPersistenceFailure("persist", error)
            }
        }
    }

    private fun loadFromDisk() {
        val encrypted = snapshotStorage.readEncryptedSnapshot()
        val legacyStored = snapshotStorage.readLegacySnapshot()
        if (encrypted == null && legacyStored == null) return

        synchronized(cookieLock) {
            try {
                // The encrypted snapshot wins whenever it exists. Otherwise the early return above
                // guarantees that the legacy text is non-null.
                val stored = encrypted?.let { snapshotCipher.decrypt(it) } ?: legacyStored!!
                val snapshot = json.decodeFromString(
                    MapSerializer(
                        String.serializer(),
                        ListSerializer(
                            CookieSnapshot.serializer()
                        )
                    ),
                    stored
                )
                cookiesByDomain.clear()
                snapshot.forEach { (domain, cookies) ->
                    cookiesByDomain[domain] = cookies.map { it.toOkHttpCookie() }.toMutableList()
                }
                // A snapshot loaded from the legacy text is written back in encrypted form.
                if (encrypted == null) persistToDisk()
            } catch (error: Throwable) {
                // On any load or decode failure both memory and storage are emptied. The storage
                // clear is wrapped so that its own failure cannot escape init.
                logPersistenceFailure("load", error)
                cookiesByDomain.clear()
                runCatching { snapshotStorage.clear() }
            }
        }
    }

    /**
     * Host-only cookies are rebuilt with hostOnlyDomain, which keeps them from matching subdomains
     * after a round trip through storage.
     */
    private fun CookieSnapshot.toOkHttpCookie(): Cookie {
        val builder = Cookie.Builder()
            .name(name)
            .value(value)
            .path(path)
            .expiresAt(expiresAt)

        if (secure) builder.secure()
        if (httpOnly) builder.httpOnly()
        if (hostOnly) builder.hostOnlyDomain(domain) else builder.domain(domain)

        return builder.build()
    }

    private companion object {
        /**
         * Alias passed to compatibleCookieSnapshotCipher by the Context constructor.
         */
        const val COOKIE_KEY_ALIAS = "bilitv.cookie.store.v1"
    }
}
