/*
 * Drives LoginViewModel's QR login states through StubApp's session repository and stub server.
 * Each test starts its own StubApp, and stop() shuts it down afterwards. The stub changes
 * server-side QR state: it is scanned, confirmed or has its key removed. The view model's polling
 * turns each change into WaitingConfirm, Success or Expired. Two tests do not poll the server for
 * the result: the countdown expiry comes from moving the main looper's clock, and a create failure
 * comes from a repository that throws.
 */
package com.example.bilitv.feature.login

import android.app.Application
import android.os.Looper
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.model.QrLoginState
import com.example.bilitv.feature.detail.StubApp
import com.example.bilitv.feature.detail.await
import java.io.IOException
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** QR login through LoginViewModel and the app's session repository against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginViewModelTest {
    private lateinit var app: StubApp

    @Before
    fun start() {
        app = StubApp()
    }

    @After
    fun stop() = app.stop()

    /**
     * Waits for the WaitingScan state and returns the key the server issued, which the stub calls
     * below need.
     */
    private fun LoginViewModel.waitingKey(): String =
        (uiState.await { it.qrState is QrLoginState.WaitingScan }.qrState as QrLoginState.WaitingScan).key

    @Test
    fun scanConfirmAndLoggedIn() {
        val model = LoginViewModel(app.session)
        model.dispatch(LoginAction.Enter)
        val key = model.waitingKey()
        // The stub marks the key as scanned; the view model sees it on its next poll and moves to
        // WaitingConfirm.
        app.stub.scanQr(key)
        model.uiState.await { it.qrState is QrLoginState.WaitingConfirm }
        app.stub.confirmQr(key)
        model.uiState.await { it.qrState == QrLoginState.Success }
        assertTrue(app.session.session.value.isLoggedIn)
    }

    @Test
    fun expiredCodeIsRefreshedWithANewKey() {
        val model = LoginViewModel(app.session)
        model.dispatch(LoginAction.Enter)
        val key = model.waitingKey()
        // The key is removed while holding the lock on the stub's state object, so the server
        // threads reading that state do not see it half changed; a poll for an unknown key must
        // end in Expired.
        synchronized(app.stub.state) { app.stub.state.qrKeys.remove(key) }
        model.uiState.await { it.qrState == QrLoginState.Expired }
        model.dispatch(LoginAction.RefreshQr)
        // RefreshQr must create a fresh code, so the key that was waiting before is not reused.
        assertNotEquals(key, model.waitingKey())
    }

    @Test
    fun anUnscannedCodeExpiresWhenTheCountdownRunsOut() {
        val model = LoginViewModel(app.session)
        model.dispatch(LoginAction.Enter)
        model.waitingKey()
        // Moves Robolectric's main-looper clock forward without real waiting; the countdown on the
        // main looper has to run out within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(182))
        assertEquals(QrLoginState.Expired, model.uiState.value.qrState)
    }

    @Test
    fun failedCreateIsRetryable() {
        // Everything is delegated to the app's session, and only creating the QR code fails, with
        // an IOException.
        val model = LoginViewModel(object : SessionRepository by app.session {
            override suspend fun createWebQr() = throw IOException("reset")
        })
        model.dispatch(LoginAction.Enter)
        val state = model.uiState.await { it.qrState is QrLoginState.Failed }.qrState
        assertTrue((state as QrLoginState.Failed).retryable)
    }
}
