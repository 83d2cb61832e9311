package com.example.bilitv.feature.detail

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.auth.impl.WebQrSessionRepository
import com.example.bilitv.core.content.impl.AccountRepositoryImpl
import com.example.bilitv.core.content.impl.CommentRepositoryImpl
import com.example.bilitv.core.content.impl.VideoRepositoryImpl
import com.example.bilitv.core.model.QrLoginState
import com.example.bilitv.core.network.AccountSessionGate
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.wbi.WbiKeyProviderImpl
import com.example.bilitv.stub.StubServer
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The app's own network stack and repositories, wired as the DI modules do, against the stub server. */
class StubApp {
    val stub = StubServer.start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val gate = AccountSessionGate()
    val http = BiliHttpClient(context, gate)
    private val requests = EndpointRequestFactory(WbiKeyProviderImpl(http), http)
    private val executor = ApiExecutor(http, requests, gate)
    val session = WebQrSessionRepository(context, http, requests, executor)
    val videos = VideoRepositoryImpl(http, requests, executor)
    val account = AccountRepositoryImpl(http, requests, executor)
    val comments = CommentRepositoryImpl(requests, executor)

    /** Logs the seeded account in through the QR flow, the phone confirming at once. */
    fun login() = runBlocking {
        val challenge = session.createWebQr()
        stub.confirmQr(challenge.key)
        check(session.pollWebQr(challenge.key).first { it !is QrLoginState.WaitingScan && it !is QrLoginState.WaitingConfirm } == QrLoginState.Success)
    }

    fun stop() = stub.stop()
}

/**
 * Runs the main looper (where viewModelScope lives under Robolectric) until the state satisfies
 * [done]; the repositories answer on their own IO threads.
 */
fun <T> StateFlow<T>.await(timeoutMs: Long = 20_000, done: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value.let { if (done(it)) return it }
        check(System.currentTimeMillis() < end) { "timed out in $value" }
        Thread.sleep(10)
    }
}
