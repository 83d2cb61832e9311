/*
 * Chooses a cookie snapshot cipher by platform level: from API 23 it encrypts and resets through
 * AndroidKeyStoreCookieSnapshotCipher under the alias, below that through the legacy cipher under
 * the alias plus ".rsa". Both are lazy, so a keystore entry is only touched when its path is used.
 */
package com.example.bilitv.core.network

import android.content.Context
import android.os.Build

internal fun compatibleCookieSnapshotCipher(
    context: Context,
    alias: String
): CookieSnapshotCipher {
    val legacy = lazy { LegacyCookieSnapshotCipher(context, "$alias.rsa") }
    val current = lazy { AndroidKeyStoreCookieSnapshotCipher(alias) }
    fun writer(): CookieSnapshotCipher = if (Build.VERSION.SDK_INT >= 23) current.value else legacy.value

    return object : CookieSnapshotCipher {
        override fun encrypt(plainText: String): String = writer().encrypt(plainText)

        override fun decrypt(encoded: String): String {
            // RSA-wrapped snapshots are always read with the legacy cipher
            if (encoded.startsWith(LegacyCookieSnapshotCipher.PREFIX)) {
                return legacy.value.decrypt(encoded)
            }
            return writer().decrypt(encoded)
        }

        override fun resetKey() = writer().resetKey()
    }
}
