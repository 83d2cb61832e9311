/*
 * Encrypts cookie snapshot strings with a hybrid scheme: each call makes a fresh 256-bit AES key,
 * seals the text with AES-GCM, and wraps that key with an RSA pair kept in the Android keystore
 * under the given alias. The secondary constructor supplies two lambdas, one that loads the stored
 * pair or generates it on first use and one that deletes the entry. The pair is fetched through
 * the lambda on each encrypt and decrypt, not at construction. resetKey removes the alias, so the
 * next call generates a new pair.
 */
package com.example.bilitv.core.network

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * Suppresses the deprecation warnings raised by KeyPairGeneratorSpec, the older way to describe a
 * keystore key pair.
 */
@Suppress("DEPRECATION")
internal class LegacyCookieSnapshotCipher(
    private val keyPair: () -> KeyPair,
    private val deleteKey: () -> Unit
) : CookieSnapshotCipher {
    constructor(
        context: Context,
        alias: String
    ) : this(
        keyPair = {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            val existing = (keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)
            if (existing != null) {
                // A stored entry is rebuilt from its certificate's public key and private key, so
                // repeated calls reuse one pair until the entry is deleted.
                KeyPair(existing.certificate.publicKey, existing.privateKey)
            } else {
                val start = Calendar.getInstance()
                // The generated certificate is valid from the moment of generation until 30 years
                // later.
                val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE).run {
                    initialize(
                        KeyPairGeneratorSpec.Builder(context)
                            .setAlias(alias)
                            .setKeySize(2048)
                            .setSubject(X500Principal("CN=BLBL session"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.time)
                            .setEndDate(end.time)
                            .build()
                    )
                    // In the Android keystore provider, generateKeyPair also stores the pair under
                    // the alias, which is what lets the lookup above find it on later calls.
                    generateKeyPair()
                }
            }
        },
        deleteKey = {
            KeyStore.getInstance(ANDROID_KEYSTORE).apply {
                load(null)
                // Deleting only when the alias exists makes a reset of a missing key do nothing.
                if (containsAlias(alias)) deleteEntry(alias)
            }
        }
    )

    // Output: PREFIX + base64(RSA-wrapped AES key) : base64(IV) : base64(AES-GCM ciphertext)
    override fun encrypt(plainText: String): String {
        // A new AES key per call means no symmetric key is stored anywhere; only its RSA-wrapped
        // form travels inside the output.
        val aesKey = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES).run {
            init(256)
            generateKey()
        }
        val rsa = Cipher.getInstance(RSA_TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, keyPair().public)
        }
        // No IV is passed, so the provider picks one; aes.iv is read back and stored so decrypt
        // can rebuild the GCMParameterSpec.
        val aes = Cipher.getInstance(AES_TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, aesKey)
        }
        val fields = listOf(
            rsa.doFinal(aesKey.encoded),
            aes.iv,
            aes.doFinal(plainText.toByteArray(Charsets.UTF_8))
        )
        // The Base64 alphabet has no colon, so the separator stays unambiguous, giving PREFIX
        // followed by key:iv:ciphertext.
        return PREFIX + fields.joinToString(":") {
            Base64.encodeToString(it, Base64.NO_WRAP)
        }
    }

    override fun decrypt(encoded: String): String {
        require(encoded.startsWith(PREFIX)) { "Unsupported encrypted cookie snapshot" }
        // Exactly three parts means exactly two colons; an empty IV or ciphertext field decodes to
        // an empty array and fails the size check below.
        val parts = encoded.removePrefix(PREFIX).split(":")
        require(parts.size == 3) { "Invalid encrypted cookie snapshot" }
        val (encryptedKey, iv, ciphertext) = parts.map {
            Base64.decode(it, Base64.NO_WRAP)
        }
        // 12-byte GCM IV; ciphertext must at least hold the 16-byte tag
        require(iv.size == 12 && ciphertext.size >= 16) { "Invalid encrypted cookie snapshot" }
        val rsa = Cipher.getInstance(RSA_TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, keyPair().private)
        }
        val key = SecretKeySpec(rsa.doFinal(encryptedKey), KeyProperties.KEY_ALGORITHM_AES)
        val aes = Cipher.getInstance(AES_TRANSFORMATION).apply {
            // The 128-bit tag length matches the 16-byte minimum checked above; doFinal throws if
            // the tag does not verify, so altered data yields an exception rather than text.
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        }
        return String(aes.doFinal(ciphertext), Charsets.UTF_8)
    }

    override fun resetKey() = deleteKey()

    companion object {
        const val PREFIX = "v2rsa:"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
        private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
