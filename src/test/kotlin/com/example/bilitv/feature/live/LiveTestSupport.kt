package com.example.bilitv.feature.live

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.example.bilitv.core.content.impl.LiveRepositoryImpl
import com.example.bilitv.core.danmaku.LiveDanmakuRepositoryImpl
import com.example.bilitv.core.datastore.UserPreferencesRepository
import com.example.bilitv.core.network.AccountSessionGate
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.di.NetworkModule
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The live repositories as the graph builds them, talking to whatever the JVM's proxy settings point at. */
class LiveGraph(context: Context) {
    private val gate = AccountSessionGate()
    private val client = NetworkModule.provideBiliHttpClient(context, gate)
    private val requests = NetworkModule.provideEndpointRequestFactory(NetworkModule.provideWbiKeyProvider(client), client)
    private val executor = ApiExecutor(client, requests, gate)
    val live = LiveRepositoryImpl(requests, executor)
    val danmaku = LiveDanmakuRepositoryImpl(requests, executor, client)
    val preferences = UserPreferencesRepository(
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) {
            File.createTempFile("live-prefs", ".preferences_pb").also { it.delete() }
        },
    )
}

/**
 * Runs the main looper (viewModelScope) until [done] holds, while IO and the player work on their
 * own threads. Robolectric's clock moves only when a test moves it, so it is moved with the real
 * one: the player's threads schedule their work by it.
 */
fun awaitMain(timeoutMs: Long = 15_000, message: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out waiting for $message", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
