package com.example.bilitv.feature.browsetest

import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.model.QrLoginState
import com.example.bilitv.core.model.UserSession
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.model.WebQrChallenge
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/** An implementation of [T] whose every member throws; fakes delegate to it and override what a test uses. */
inline fun <reified T> unused(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not used by this test")
} as T

/** A session that a test logs in and out of; the checkpoint account key is the user id. */
class FakeSession(userId: String? = null) : SessionRepository {
    override val session = MutableStateFlow(sessionOf(userId))
    override fun hasPersistedSession() = false
    override suspend fun createWebQr(): WebQrChallenge = throw UnsupportedOperationException()
    override fun pollWebQr(key: String): Flow<QrLoginState> = emptyFlow()
    override suspend fun refreshSession() = Unit
    override suspend fun logout() { session.value = sessionOf(null) }
    fun login(userId: String) { session.value = sessionOf(userId) }

    private fun sessionOf(userId: String?) = UserSession(userId != null, userId, userId?.let { "user $it" }, null)
}

/** Runs viewModelScope on a test dispatcher whose virtual clock the test drives. */
@OptIn(ExperimentalCoroutinesApi::class)
class MainDispatcherRule(val dispatcher: TestDispatcher = StandardTestDispatcher()) : TestWatcher() {
    override fun starting(description: Description) = Dispatchers.setMain(dispatcher)
    override fun finished(description: Description) = Dispatchers.resetMain()
}

fun card(bvid: String, title: String = "title $bvid") =
    VideoCard(bvid = bvid, title = title, coverUrl = "https://i0.hdslb.com/$bvid.jpg", duration = 60, viewCount = 1, ownerName = "up")

