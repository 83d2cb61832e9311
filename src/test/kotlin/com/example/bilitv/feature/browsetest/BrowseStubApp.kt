/*
 * Builds the app's real network stack, database and repositories against a StubServer that starts
 * when the object is created, for Robolectric browse tests. A test constructs it, may call login
 * to finish the QR flow against the stub, then uses the repositories. It must then call stop,
 * which closes the database and the stub. awaitMain lets the main looper run while the
 * repositories work on their own threads.
 */
package com.example.bilitv.feature.browsetest

import android.content.Context
import android.os.Looper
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
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The app's own network stack, database and repositories, wired as the DI modules do, against the stub server. */
class BrowseStubApp {
    /**
     * Started first, as the object is built; only stop shuts it down.
     */
    val stub = StubServer.start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One gate is shared by the client and the executor.
     */
    private val gate = AccountSessionGate()
    private val http = BiliHttpClient(context, gate)
    private val requests = EndpointRequestFactory(WbiKeyProviderImpl(http), http)
    private val executor = ApiExecutor(http, requests, gate)
    /**
     * Every DAO-backed repository below uses this one database.
     */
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
        // createWebQr gets a key from the stub, and confirmQr makes the stub treat that key as
        // scanned and confirmed.
        val challenge = session.createWebQr()
        stub.confirmQr(challenge.key)
        // Polling ends at the first state past waiting; check throws IllegalStateException unless
        // that state is Success.
        check(session.pollWebQr(challenge.key).first { it !is QrLoginState.WaitingScan && it !is QrLoginState.WaitingConfirm } == QrLoginState.Success)
    }

    fun stop() {
        // The database closes before the stub stops.
        db.close()
        stub.stop()
    }
}

/**
 * Runs the main looper, moving its clock on, until [condition] holds; the repositories answer on
 * their own threads.
 */
fun awaitMain(message: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The deadline uses wall-clock time, while idleFor moves only the looper's clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs the main looper's due tasks while moving its clock on by 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The condition is checked before the deadline, so a result that arrives in the last step
        // still counts.
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $message" }
        // Gives the repositories' own threads time to post their results.
        Thread.sleep(10)
    }
}

