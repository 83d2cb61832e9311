/*
 * Contract for encrypting and decrypting snapshot strings, plus a key reset.
 */
package com.example.bilitv.core.network

interface CookieSnapshotCipher {
    fun encrypt(plainText: String): String
    fun decrypt(encoded: String): String
    fun resetKey()
}
