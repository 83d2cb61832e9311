/*
 * Keeps cookie snapshots in one private SharedPreferences file: an active-session encrypted value,
 * a value under the older "cookies" key, and one snapshot for each numeric account id. Every edit
 * uses commit followed by check, so a failed write throws IllegalStateException instead of being
 * lost without notice as with apply.
 */
package com.example.bilitv.core.network

import android.content.Context

class SharedPreferencesCookieSnapshotStorage(
    context: Context
) : CookieSnapshotStorage {
    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Returns the SharedPreferences instance itself, which Android caches per file name within a
     * process, so storages built on the same file share one identity.
     */
    override val storageIdentity: Any get() = preferences

    override fun readEncryptedSnapshot(): String? =
        preferences.getString(ENCRYPTED_KEY, null)

    override fun readLegacySnapshot(): String? =
        preferences.getString(LEGACY_KEY, null)

    override fun writeEncryptedSnapshot(value: String) {
        // Saving the active value and removing LEGACY_KEY in one commit drops the old value only
        // when its replacement is written.
        val saved = preferences.edit()
            .putString(ENCRYPTED_KEY, value)
            .remove(LEGACY_KEY)
            .commit()
        check(saved) { "Failed to persist active account session" }
    }

    override fun readAccountSnapshot(accountId: String): String? =
        preferences.getString(accountSnapshotKey(accountId), null)

    override fun writeAccountSnapshot(accountId: String, value: String) {
        val saved = preferences.edit()
            .putString(accountSnapshotKey(accountId), value)
            .commit()
        check(saved) { "Failed to persist account session snapshot" }
    }

    override fun removeAccountSnapshot(accountId: String) {
        val removed = preferences.edit()
            .remove(accountSnapshotKey(accountId))
            .commit()
        check(removed) { "Failed to remove account session snapshot" }
    }

    override fun clear() {
        val cleared = preferences.edit()
            .remove(ENCRYPTED_KEY)
            .remove(LEGACY_KEY)
            .commit()
        check(cleared) { "Failed to persist account logout" }
    }

    /**
     * Removes the active session and this account's snapshot together; the id is checked while the
     * edit is built, so an invalid id throws before anything is removed.
     */
    override fun clearAccount(accountId: String) {
        val cleared = preferences.edit()
            .remove(ENCRYPTED_KEY)
            .remove(LEGACY_KEY)
            .remove(accountSnapshotKey(accountId))
            .commit()
        check(cleared) { "Failed to clear account session" }
    }

    private fun accountSnapshotKey(accountId: String): String {
        // Only positive base-10 longs pass, and the key uses the parsed number, so "007" and "7"
        // both map to account_cookies_enc_v1_7, while "0", "-3" or "abc" throw
        // IllegalArgumentException.
        val id = accountId.toLongOrNull()?.takeIf { it > 0 }
            ?: throw IllegalArgumentException("Invalid account id")
        return "$ACCOUNT_SNAPSHOT_PREFIX$id"
    }

    private companion object {
        const val PREFERENCES_NAME = "bilitv_cookie_store"
        const val ENCRYPTED_KEY = "cookies_enc_v1"
        const val LEGACY_KEY = "cookies"
        const val ACCOUNT_SNAPSHOT_PREFIX = "account_cookies_enc_v1_"
    }
}
