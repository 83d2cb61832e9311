/*
 * Builds the app's own network stack and repositories against a StubServer for Robolectric tests.
 * It can log in through the QR flow and provides awaitUntil for waiting on view-model state.
 */
package com.example.bilitv.feature.dynamic

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.auth.impl.WebQrSessionRepository
import com.example.bilitv.core.content.impl.AccountRepositoryImpl
import com.example.bilitv.core.content.impl.CreatorRepositoryImpl
import com.example.bilitv.core.content.impl.DynamicRepositoryImpl
import com.example.bilitv.core.network.AccountSessionGate
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.wbi.WbiKeyProviderImpl
import com.example.bilitv.stub.StubServer
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The app's own clients and repositories against the server stand-in, logged in as its viewer (20001). */
class StubAccount {
    val stub = StubServer.start()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One gate, client, request factory and executor are shared by all four repositories, so the
     * login made through session applies to the requests of the others.
     */
    private val gate = AccountSessionGate()
    private val http = BiliHttpClient(context, gate)
    private val factory = EndpointRequestFactory(WbiKeyProviderImpl(http), http)
    private val executor = ApiExecutor(http, factory, gate)
    val session = WebQrSessionRepository(context, http, factory, executor)
    val creators = CreatorRepositoryImpl(factory, executor)
    val dynamics = DynamicRepositoryImpl(http, factory, executor, creators)
    val accounts = AccountRepositoryImpl(http, factory, executor)

    /**
     * Creates a QR challenge, has the server confirm it, then collects the poll flow to its end.
     * check throws IllegalStateException if the session is still logged out.
     */
    fun login() = runBlocking {
        val challenge = session.createWebQr()
        stub.confirmQr(challenge.key)
        session.pollWebQr(challenge.key).toList()
        check(session.session.value.isLoggedIn)
    }
}

/** Runs the main looper (where viewModelScope runs) until [done] holds; the network answers on other threads. */
fun awaitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs every task due on the main looper and then tests done. The deadline is only checked
        // after a failed test, so each pass ends with a fresh look at the state.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // The 5 ms pause gives the network threads time to progress between passes.
        Thread.sleep(5)
    }
}
