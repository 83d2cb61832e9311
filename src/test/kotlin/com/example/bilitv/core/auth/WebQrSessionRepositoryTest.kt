/*
 * Checks WebQrSessionRepository over an HTTP stack built by hand from the gate, client, WBI key
 * provider, request factory and executor. Each test instance starts its own StubServer, and @After
 * stops it. The QR test collects the poll flow to its end and confirms the key on the first
 * WaitingScan state, so the next poll sees the confirmation. Session, saved accounts and cookie
 * store are then checked before and after logout.
 */
package com.example.bilitv.core.auth

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.auth.impl.WebQrSessionRepository
import com.example.bilitv.core.model.QrLoginState
import com.example.bilitv.core.network.AccountSessionGate
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.wbi.WbiKeyProviderImpl
import com.example.bilitv.stub.StubServer
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebQrSessionRepositoryTest {
    private val stub = StubServer.start()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val gate = AccountSessionGate()
    private val http = BiliHttpClient(context, gate)
    private val factory = EndpointRequestFactory(WbiKeyProviderImpl(http), http)
    private val repository = WebQrSessionRepository(context, http, factory, ApiExecutor(http, factory, gate))

    @After
    fun stop() = stub.stop()

    @Test
    fun qrLoginWaitsForScanAndConfirmThenLogsInUntilLogout() = runBlocking<Unit> {
        val challenge = repository.createWebQr()
        val states = repository.pollWebQr(challenge.key)
            .onEach { if (it is QrLoginState.WaitingScan) stub.confirmQr(challenge.key) }
            .toList()

        // The flow ends after Success, which is what lets toList return with exactly these three
        // states.
        assertEquals(
            listOf(
                QrLoginState.WaitingScan(challenge.url, challenge.key),
                QrLoginState.WaitingConfirm(challenge.url, challenge.key),
                QrLoginState.Success,
            ),
            states,
        )
        // 20001 is the user id that the StubServer's confirmation logs in.
        assertEquals("20001", repository.session.value.userId)
        assertEquals(listOf("20001"), repository.savedAccounts.value.map { it.userId })
        // The login cookies went through the snapshot ciphers without a persistence failure.
        assertNull(http.cookieStore.persistenceHealth())

        repository.logout()
        assertFalse(repository.session.value.isLoggedIn)
        // Logout clears the stored session as well, not only the in-memory state.
        assertFalse(repository.hasPersistedSession())
    }

    @Test
    fun expiredQrKeyEndsThePoll() = runBlocking<Unit> {
        // An unknown key yields a single Expired state, after which the flow completes.
        assertEquals(listOf(QrLoginState.Expired), repository.pollWebQr("no-such-key").toList())
    }

    @Test
    fun deviceCookiesAreSetAtStart() = runBlocking<Unit> {
        // ensureBuvid3 is called directly, and afterwards all four device cookies must be stored
        // for the API host.
        http.ensureBuvid3()
        listOf("buvid3", "buvid4", "b_nut", "bili_ticket").forEach {
            // The cookie name doubles as the failure message, so a miss names the absent cookie.
            assertNotNull(it, http.cookieStore.getCookie("api.bilibili.com", it))
        }
    }
}
