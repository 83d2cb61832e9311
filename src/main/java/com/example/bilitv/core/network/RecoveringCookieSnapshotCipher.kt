/*
 * Adds key recovery around a CookieSnapshotCipher. encrypt retries once after resetKey, but only
 * for the key and keystore exception types listed at the end; any other error passes through
 * unchanged. decrypt never retries, because data written under the old key cannot be read with a
 * new one.
 */
package com.example.bilitv.core.network

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.ProviderException
import java.security.UnrecoverableKeyException

class RecoveringCookieSnapshotCipher(
    private val delegate: CookieSnapshotCipher
) {
    fun encrypt(plainText: String): String =
        try {
            delegate.encrypt(plainText)
        } catch (exception: Exception) {
            if (!exception.isKeyRecoveryFailure()) {
                throw exception
            }
            // If the reset itself fails, the original error is thrown with the reset error
            // attached, so the first cause stays primary.
            try {
                delegate.resetKey()
            } catch (resetException: Exception) {
                exception.addSuppressed(resetException)
                throw exception
            }
            try {
                delegate.encrypt(plainText)
            } catch (retryException: Exception) {
                // When the retry also fails, its error is thrown with the first failure suppressed
                // inside it, keeping both causes.
                retryException.addSuppressed(exception)
                throw retryException
            }
        }

    // Any decryption failure resets the key before the original error is rethrown
    fun decrypt(encoded: String): String =
        try {
            delegate.decrypt(encoded)
        } catch (exception: Exception) {
            runCatching { delegate.resetKey() }
                .onFailure { resetException -> exception.addSuppressed(resetException) }
            throw exception
        }

    /**
     * IllegalStateException is in the list, so any such exception from the delegate, not only
     * keystore errors, leads to a reset and one retry.
     */
    private fun Exception.isKeyRecoveryFailure(): Boolean =
        this is InvalidKeyException ||
            this is UnrecoverableKeyException ||
            this is KeyStoreException ||
            this is ProviderException ||
            this is NoSuchAlgorithmException ||
            this is InvalidAlgorithmParameterException ||
            this is IllegalStateException
}
