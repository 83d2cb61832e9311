/*
 * Encrypts and decrypts cookie snapshot strings with an AES-GCM key kept in the Android Keystore
 * under the given alias. Both directions fetch the key through getOrCreateKey, which generates it
 * on first use. resetKey deletes the key, so the next call creates a new one, and snapshots made
 * with the old key no longer decrypt. The output is "v1:" followed by Base64 of the 12-byte IV
 * joined to the ciphertext and its tag.
 */
package com.example.bilitv.core.network

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidKeyStoreCookieSnapshotCipher(
    private val keyAlias: String,
) : CookieSnapshotCipher {

    override fun encrypt(plainText: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // The cipher picks the IV itself because randomized encryption is required, so it is
        // prefixed here for decrypt to read back; for N plaintext bytes the payload is 12 + N + 16
        // bytes.
        val payload = cipher.iv + encrypted
        return VERSION_PREFIX + Base64.encodeToString(payload, Base64.NO_WRAP)
    }

    override fun decrypt(encoded: String): String {
        // Input without the version prefix is rejected, not guessed at.
        require(encoded.startsWith(VERSION_PREFIX)) { "Unsupported encrypted cookie snapshot" }
        val payload = Base64.decode(encoded.removePrefix(VERSION_PREFIX), Base64.NO_WRAP)
        // This only checks that some bytes follow the IV; with a 16-byte tag, an intact payload is
        // at least 28 bytes, and shorter ones fail in doFinal.
        require(payload.size > GCM_IV_SIZE) { "Invalid encrypted cookie snapshot" }
        val iv = payload.copyOfRange(0, GCM_IV_SIZE)
        val cipherText = payload.copyOfRange(GCM_IV_SIZE, payload.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // doFinal throws when the tag check fails, for example on altered data or after resetKey.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        val plain = cipher.doFinal(cipherText)
        return String(plain, Charsets.UTF_8)
    }

    override fun resetKey() {
        // load(null) must run before the Keystore can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        if (keyStore.containsAlias(keyAlias)) {
            keyStore.deleteEntry(keyAlias)
        }
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        // Reached only when no secret key exists under the alias; the key is limited to GCM with
        // no padding.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val VERSION_PREFIX = "v1:"
        const val GCM_IV_SIZE = 12
        const val GCM_TAG_BITS = 128
    }
}
