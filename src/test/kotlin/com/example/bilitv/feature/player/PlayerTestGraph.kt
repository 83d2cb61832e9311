package com.example.bilitv.feature.player

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.ViewModelStore
import androidx.room.Room
import com.example.bilitv.core.auth.impl.WebQrSessionRepository
import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.content.impl.AccountRepositoryImpl
import com.example.bilitv.core.content.impl.PlaybackCheckpointRepositoryImpl
import com.example.bilitv.core.content.impl.ProcessPlaybackCheckpointWriter
import com.example.bilitv.core.content.impl.SubtitleRepositoryImpl
import com.example.bilitv.core.content.impl.VideoRepositoryImpl
import com.example.bilitv.core.danmaku.DanmakuRepository
import com.example.bilitv.core.database.BiliTvDatabase
import com.example.bilitv.core.datastore.UserPreferencesRepository
import com.example.bilitv.core.model.PlaybackRequest
import com.example.bilitv.core.model.QrLoginState
import com.example.bilitv.core.network.AccountSessionGate
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.di.NetworkModule
import com.example.bilitv.core.player.Media3PlaybackSessionFactory
import com.example.bilitv.core.player.PlaybackSession
import com.example.bilitv.core.player.PlaybackSessionFactory
import com.example.bilitv.stub.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * The player's repositories, stores and playback session as the app's graph builds them, talking
 * to the stub server through the JVM's proxy settings. The play-URL requests and the seeks the
 * view model sends are recorded on the way through.
 */
class PlayerTestGraph(private val context: Context) {
    private val gate = AccountSessionGate()
    private val client = NetworkModule.provideBiliHttpClient(context, gate)
    private val requests = NetworkModule.provideEndpointRequestFactory(NetworkModule.provideWbiKeyProvider(client), client)
    private val executor = ApiExecutor(client, requests, gate)
    private val database = Room.inMemoryDatabaseBuilder(context, BiliTvDatabase::class.java).build()
    private val videos = VideoRepositoryImpl(client, requests, executor)
    private val store = ViewModelStore()
    val session = WebQrSessionRepository(context, client, requests, executor)
    val account = AccountRepositoryImpl(client, requests, executor)
    val checkpoints = PlaybackCheckpointRepositoryImpl(database.playbackCheckpointDao())
    val preferences = UserPreferencesRepository(
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) {
            File.createTempFile("player-prefs", ".preferences_pb").also { it.delete() }
        },
    )
    val playbackRequests = mutableListOf<PlaybackRequest>()
    val seeks = mutableListOf<Long>()

    fun viewModel(): PlayerViewModel {
        val recordingVideos = object : VideoRepository by videos {
            override suspend fun getPlayback(request: PlaybackRequest) =
                videos.getPlayback(request).also { playbackRequests += request }
        }
        val sessions = object : PlaybackSessionFactory {
            override fun create(): PlaybackSession {
                val player = Media3PlaybackSessionFactory(context).create()
                return object : PlaybackSession by player {
                    override fun seekTo(positionMs: Long) {
                        seeks += positionMs
                        player.seekTo(positionMs)
                    }
                }
            }
        }
        return PlayerViewModel(
            recordingVideos,
            account,
            session,
            checkpoints,
            ProcessPlaybackCheckpointWriter(checkpoints, CoroutineScope(Dispatchers.IO + SupervisorJob())),
            sessions,
            SubtitleRepositoryImpl(requests, executor),
            DanmakuRepository(requests, executor),
            preferences,
        ).also { store.put("player:${System.nanoTime()}", it) }
    }

    /** Logs in the stub's account by the QR flow, the stub standing in for the phone. */
    fun login(stub: StubServer) = runBlocking {
        val challenge = session.createWebQr()
        stub.confirmQr(challenge.key)
        session.pollWebQr(challenge.key).first { it == QrLoginState.Success }
    }

    /** Clears the view models, which releases their players. */
    fun close() {
        store.clear()
        database.close()
    }
}

/**
 * Runs the main looper (viewModelScope) until [done] holds, while the network and the player work
 * on their own threads; Robolectric's clock is moved along with the real one.
 */
fun awaitMain(timeoutMs: Long = 20_000, message: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out waiting for $message", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

val PlayerViewModel.state: PlayerUiState get() = getUiState().value

/** Runs the main looper until [done] holds; a timeout names the playback state reached. */
fun PlayerViewModel.await(message: String, timeoutMs: Long = 20_000, done: (PlayerUiState) -> Boolean) {
    try {
        awaitMain(timeoutMs, message) { done(state) }
    } catch (timeout: AssertionError) {
        throw AssertionError("${timeout.message}; playback ${state.playbackState}, message ${state.error}", timeout)
    }
}
