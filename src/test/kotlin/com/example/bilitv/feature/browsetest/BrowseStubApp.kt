package com.example.bilitv.feature.browsetest

import android.content.Context
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.auth.impl.WebQrSessionRepository
import com.example.bilitv.core.content.impl.AccountRepositoryImpl
import com.example.bilitv.core.content.impl.CategoryRepositoryImpl
import com.example.bilitv.core.content.impl.HomeRepositoryImpl
import com.example.bilitv.core.content.impl.PlaybackCheckpointRepositoryImpl
import com.example.bilitv.core.content.impl.SearchRepositoryImpl
import com.example.bilitv.core.content.impl.VideoRepositoryImpl
import com.example.bilitv.core.database.di.DatabaseModule
import com.example.bilitv.core.model.QrLoginState
import com.example.bilitv.core.network.AccountSessionGate
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.wbi.WbiKeyProviderImpl
import com.example.bilitv.stub.StubServer
import kotlinx.coroutines.flow.first
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.time.Duration
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The app's own network stack, database and repositories, wired as the DI modules do, against the stub server. */
class BrowseStubApp {
    init { MemoryKeyStore.install() }
    val stub = StubServer.start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val gate = AccountSessionGate()
    private val http = BiliHttpClient(context, gate)
    private val requests = EndpointRequestFactory(WbiKeyProviderImpl(http), http)
    private val executor = ApiExecutor(http, requests, gate)
    private val db = DatabaseModule.provideDatabase(context)
    val session = WebQrSessionRepository(context, http, requests, executor)
    val home = HomeRepositoryImpl(http, requests, executor, db.contentCacheDao())
    val category = CategoryRepositoryImpl(requests, executor)
    val search = SearchRepositoryImpl(requests, executor, db.searchHistoryDao())
    val account = AccountRepositoryImpl(http, requests, executor)
    val videos = VideoRepositoryImpl(http, requests, executor)
    val checkpoints = PlaybackCheckpointRepositoryImpl(db.playbackCheckpointDao())

    /** Logs the seeded account in through the QR flow, the phone confirming at once. */
    fun login() = runBlocking {
        val challenge = session.createWebQr()
        stub.confirmQr(challenge.key)
        check(session.pollWebQr(challenge.key).first { it !is QrLoginState.WaitingScan && it !is QrLoginState.WaitingConfirm } == QrLoginState.Success)
    }

    fun stop() {
        db.close()
        stub.stop()
    }
}

/**
 * Runs the main looper, moving its clock on, until [condition] holds; the repositories answer on
 * their own threads.
 */
fun awaitMain(message: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $message" }
        Thread.sleep(10)
    }
}

/**
 * The device's "AndroidKeyStore", which the JVM lacks, for the cookie store's snapshots: AES keys
 * that KeyGenerator makes from a KeyGenParameterSpec are kept in memory under the spec's alias.
 */
object MemoryKeyStore {
    private val keys = Collections.synchronizedMap(mutableMapOf<String, Key>())

    fun install() {
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1", "in-memory key store") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }
}
