/*
 * Streams a live room's chat as a Flow of events. Each attempt fetches a token and host list
 * through the API executor, then tries candidate socket endpoints in order until one
 * authenticates, and relays that session's event channel to the collector. openSession links an
 * OkHttp WebSocket listener to a CompletableDeferred for the auth result and a bounded channel for
 * events, and starts a heartbeat only after auth succeeds. Any failure or close ends the attempt
 * with an exception, which retryWhen turns into at most three delayed retries that fetch
 * connection info again.
 */
package com.example.bilitv.core.danmaku

import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.content.LiveDanmakuEvent
import com.example.bilitv.core.content.LiveDanmakuMessage
import com.example.bilitv.core.content.LiveDanmakuRepository
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.LiveDanmuInfoData

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.serialization.json.Json

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

/** 使用公开 WebSocket 端点实时接收直播弹幕消息。 */
@Singleton
class LiveDanmakuRepositoryImpl @Inject constructor(
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
    private val httpClient: BiliHttpClient,
) : LiveDanmakuRepository {
    /**
     * Ignoring unknown keys lets extra server fields decode without errors. The same instance is
     * handed to the protocol helper.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val protocol = LiveDanmakuProtocol(json)

    /**
     * Shared by every session and room of this singleton, so message ids keep rising across
     * reconnects. The first message gets id 1.
     */
    private val messageIds = AtomicLong()

    override fun observe(roomId: Long): Flow<LiveDanmakuEvent> {
        // This runs when observe is called, before the flow exists, so a bad id throws
        // IllegalArgumentException directly and is never retried.
        require(roomId > 0L) { "直播房间 ID 无效" }
        return flow {
            val policy = EndpointCatalog.all.first { it.id == EndpointId.LIVE_DANMU_INFO }
            val request = requestFactory.buildRequest(
                policy,
                mapOf("id" to roomId.toString(), "type" to "0", "web_location" to "444.8"),
            )
            // A missing data field becomes an IOException, so it takes the same retry path as a
            // network error.
            val data =
                apiExecutor.executeEnvelope(policy, request) {
                        responseJson ->
                    json.decodeFromString(
                        BiliEnvelope.serializer(LiveDanmuInfoData.serializer()),
                        responseJson,
                    )
                }.data ?: throw IOException("直播弹幕连接信息为空")
            // A blank token, or one longer than 4096 characters, is rejected before any socket is
            // opened.
            val token =
                data.token.takeIf { it.isNotBlank() && it.length <= MAX_TOKEN_LENGTH }
                    ?: throw IOException("直播弹幕连接信息无效")
            val candidates = LiveDanmakuEndpointPolicy.candidates(data.hostList)
            if (candidates
                    .isEmpty()
            ) throw IOException("直播弹幕服务器列表为空")

            var session: SocketSession? = null
            var lastError: Exception? = null
            // Endpoints are tried in the order candidates returns them. The first one to
            // authenticate wins, and only the most recent failure is kept.
            for (endpoint in candidates) {
                try {
                    session =
                        openSession(roomId, token, endpoint)
                    break
                } catch (
                    cancelled:
                    CancellationException,
                ) {
                    // Cancellation is rethrown so that cancelling the collector stops the loop
                    // instead of moving to the next host.
                    throw cancelled
                } catch (
                    failed:
                    Exception,
                ) {
                    lastError = failed
                }
            }
            // When every endpoint fails, the last failure is attached as a suppressed exception to
            // the thrown IOException.
            val socketSession = session ?: throw IOException("无法连接直播弹幕服务器")
                .apply {
                    lastError?.let {
                            addSuppressed(it)
                        }
                }
            try {
                // A channel closed with a cause makes collect throw that cause. A normal
                // completion reaches the throw below, so every session end counts as a failure and
                // can be retried.
                socketSession.events.receiveAsFlow().collect { event -> emit(event) }
                throw IOException("直播弹幕连接已关闭")
            } finally {
                // Runs on error and on collector cancellation, so the socket and the heartbeat
                // never outlive the collection.
                socketSession.close()
            }
        }
            .onStart {
                // onStart sits above retryWhen, so it also runs on each retry, after the
                // Connecting emitted there.
                emit(LiveDanmakuEvent.Connecting)
            }
            .retryWhen { cause, attempt ->
                if (cause is CancellationException || attempt >= MAX_RECONNECTS) {
                    false
                } else {
                    emit(LiveDanmakuEvent.Connecting)
                    delay(RECONNECT_BASE_DELAY_MS shl attempt.toInt())
                    true
                }
            }
    }

    private suspend fun openSession(
        roomId: Long,
        token: String,
        endpoint: LiveDanmakuSocketEndpoint,
    ): SocketSession {
        // The deferred carries only the first auth outcome. Later complete calls return false and
        // change nothing.
        val authenticated = CompletableDeferred<Unit>()
        // trySend into a full 96-slot buffer fails without suspending, so events beyond that are
        // dropped.
        val channel = Channel<LiveDanmakuEvent>(EVENT_BUFFER_CAPACITY)
        val completedAuthentication = AtomicBoolean(false)
        val socket =
            httpClient.anonymousClient.newWebSocket(
                Request.Builder()
                    .url(endpoint.webSocketUrl)
                    .header(
                        "X-Bili-Endpoint-Id",
                        EndpointId.LIVE_DANMU_INFO.value,
                    )
                    .header(
                        "X-Bili-Endpoint-Auth",
                        "NONE",
                    )
                    .header(
                        "X-Bili-Endpoint-Profile",
                        "LIVE_WEBSOCKET",
                    )
                    .get()
                    .build(),
                object : WebSocketListener() {
                    override fun onOpen(
                        webSocket: WebSocket,
                        response: Response,
                    ) {
                        // send returns false when the message cannot be queued. In that case the
                        // auth wait fails at once instead of running until the timeout.
                        if (!webSocket.send(
                                protocol.encodeAuthentication(roomId, token).toByteString(),
                            )
                        ) {
                            val failure = IOException("直播弹幕鉴权包发送失败")
                            authenticated.completeExceptionally(failure)
                            channel.close(failure)
                        }
                    }

                    override fun onMessage(
                        webSocket: WebSocket,
                        bytes: ByteString,
                    ) {
                        try {
                            val packets = protocol.decodePackets(
                                bytes.toByteArray(),
                            )
                            // One frame can contain several packets. A non-null
                            // authenticationResult marks the auth reply.
                            packets.forEach { packet ->
                                val code = protocol.authenticationResult(
                                    packet,
                                )
                                if (code != null) {
                                    if (code == 0) {
                                        // Because complete succeeds only once, Connected is sent
                                        // at most once per session.
                                        if (authenticated.complete(Unit)) {
                                            completedAuthentication.set(true)
                                            channel.trySend(
                                                LiveDanmakuEvent.Connected,
                                            )
                                        }
                                    } else {
                                        val failure = IOException("直播弹幕鉴权失败")
                                        authenticated.completeExceptionally(failure)
                                        channel.close(failure)
                                    }
                                } else if (
                                    completedAuthentication.get()
                                ) {
                                    // Packets that arrive before auth are ignored, and packets
                                    // parseDanmaku does not recognise are skipped.
                                    protocol.parseDanmaku(packet)?.let { danmaku ->
                                        channel.trySend(
                                            LiveDanmakuEvent.MessageReceived(
                                                LiveDanmakuMessage(
                                                    id = messageIds.incrementAndGet(),
                                                    username =
                                                    danmaku.username,
                                                    text = danmaku.text,
                                                ),
                                            ),
                                        )
                                    }
                                }
                            }
                        } catch (error: Exception) {
                            // Any decode error fails a pending auth wait, ends collection with a
                            // generic IOException and drops the socket.
                            authenticated.completeExceptionally(error)
                            channel.close(IOException("直播弹幕数据解析失败"))
                            webSocket.cancel()
                        }
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) {
                        // After auth has succeeded, this completeExceptionally has no effect. Only
                        // the channel close matters, and the first close cause wins.
                        authenticated.completeExceptionally(IOException("直播弹幕连接失败"))
                        channel.close(IOException("直播弹幕连接失败"))
                    }

                    override fun onClosed(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        // A close from the server is also treated as a failure, so the flow
                        // reconnects.
                        val failure = IOException("直播弹幕连接已关闭")
                        authenticated.completeExceptionally(failure)
                        channel.close(failure)
                    }
                },
            )

        try {
            withTimeout(AUTH_TIMEOUT_MS) { authenticated.await() }
        } catch (error: Throwable) {
            // The socket and channel are released before rethrowing, so a failed endpoint leaves
            // nothing open while the next one is tried.
            socket.cancel()
            channel.cancel()
            // A timeout is reported as a connection failure so the next endpoint is tried.
            if (error is CancellationException && error !is TimeoutCancellationException) {
                throw error
            }
            throw IOException("直播弹幕鉴权超时或失败", error)
        }

        // The scope uses the collector's context, so the job is a child of the collector's Job and
        // stops when it is cancelled. The first heartbeat is sent 30 s after auth.
        val heartbeatJob =
            CoroutineScope(coroutineContext).launch(Dispatchers.IO) {
                while (isActive) {
                    delay(HEARTBEAT_INTERVAL_MS)
                    // A failed heartbeat closes the channel, which ends collection and leads to a
                    // retry.
                    if (!socket.send(protocol.encodeHeartbeat().toByteString())) {
                        channel.close(IOException("直播弹幕心跳发送失败"))
                        break
                    }
                }
            }

        return SocketSession(socket = socket, events = channel, heartbeatJob = heartbeatJob)
    }

    private data class SocketSession(
        val socket: WebSocket,
        val events: Channel<LiveDanmakuEvent>,
        val heartbeatJob: Job,
    ) {
        /**
         * The heartbeat is stopped first so it cannot send on a closing socket. Code 1000 requests
         * a normal close, cancel then drops the connection at once, and cancelling the channel
         * discards any buffered events.
         */
        fun close() {
            heartbeatJob.cancel()
            socket.close(1000, "room closed")
            socket.cancel()
            events.cancel()
        }
    }

    /**
     * Timings are in milliseconds. MAX_RECONNECTS is compared against retryWhen's zero-based
     * attempt count.
     */
    private companion object {
        const val HEARTBEAT_INTERVAL_MS = 30_000L
        const val AUTH_TIMEOUT_MS = 10_000L
        const val RECONNECT_BASE_DELAY_MS = 1_000L
        const val MAX_RECONNECTS = 3L
        const val MAX_TOKEN_LENGTH = 4096
        const val EVENT_BUFFER_CAPACITY = 96
    }
}
