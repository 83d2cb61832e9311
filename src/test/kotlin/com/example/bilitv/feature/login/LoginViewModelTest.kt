package com.example.bilitv.feature.login

import com.example.bilitv.core.model.QrLoginState
import com.example.bilitv.core.model.WebQrChallenge
import com.example.bilitv.feature.detail.FakeSessionRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import org.junit.runner.RunWith
import android.app.Application

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginViewModelTest {
    private val session = FakeSessionRepository(loggedIn = false)
    private val polls = mutableMapOf<String, MutableSharedFlow<QrLoginState>>()

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        session.challenges += WebQrChallenge("https://qr/k1", "k1")
        session.challenges += WebQrChallenge("https://qr/k2", "k2")
        session.polls = { key -> polls.getOrPut(key) { MutableSharedFlow(extraBufferCapacity = 8) } }
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun qrLoginFromScanToSuccess() {
        val model = LoginViewModel(session)
        model.dispatch(LoginAction.Enter)
        assertEquals(QrLoginState.WaitingScan("https://qr/k1", "k1"), model.uiState.value.qrState)
        assertEquals(180, model.uiState.value.countdown)

        val poll = polls.getValue("k1")
        poll.tryEmit(QrLoginState.WaitingConfirm("https://qr/k1", "k1"))
        assertEquals(QrLoginState.WaitingConfirm("https://qr/k1", "k1"), model.uiState.value.qrState)
        poll.tryEmit(QrLoginState.Success)
        assertEquals(QrLoginState.Success, model.uiState.value.qrState)
        // Polling stopped with the terminal state.
        assertEquals(0, poll.subscriptionCount.value)
    }

    @Test
    fun expiredCodeIsRefreshedWithANewKey() {
        val model = LoginViewModel(session)
        model.dispatch(LoginAction.Enter)
        polls.getValue("k1").tryEmit(QrLoginState.Expired)
        assertEquals(QrLoginState.Expired, model.uiState.value.qrState)

        model.dispatch(LoginAction.RefreshQr)
        assertEquals(QrLoginState.WaitingScan("https://qr/k2", "k2"), model.uiState.value.qrState)
        // A late state for the old key is ignored.
        polls.getValue("k1").tryEmit(QrLoginState.Success)
        assertTrue(model.uiState.value.qrState is QrLoginState.WaitingScan)
    }

    @Test
    fun failedCreateIsRetryable() {
        session.challenges.clear()
        val model = LoginViewModel(session)
        model.dispatch(LoginAction.Enter)
        val state = model.uiState.value.qrState
        assertTrue(state is QrLoginState.Failed && state.retryable)
    }
}
