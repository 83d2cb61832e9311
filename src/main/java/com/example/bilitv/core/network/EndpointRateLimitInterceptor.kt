/*
 * Throttles outgoing OkHttp requests per endpoint key. GETs are spaced at least 150 ms apart and
 * other methods 500 ms. The key comes from the X-Bili-Endpoint-Id header, or from the host when
 * the header is absent. A per-key lock makes concurrent callers wait their turn before proceeding.
 */
package com.example.bilitv.core.network

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor
import okhttp3.Response

class EndpointRateLimitInterceptor : Interceptor {
    private val lastRequestAtNanos = ConcurrentHashMap<String, Long>()
    private val locks = ConcurrentHashMap<String, Any>()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A missing or blank header falls back to "host:" plus the URL host, so all unlabelled
        // calls to one host share a limit.
        val endpointId = request.header("X-Bili-Endpoint-Id")?.takeIf { it.isNotBlank() }
            ?: "host:${request.url.host}"
        val minInterval = if (request.method == "GET") GET_INTERVAL_NANOS else WRITE_INTERVAL_NANOS
        val lock = locks.getOrPut(endpointId) { Any() }

        synchronized(lock) {
            val now = System.nanoTime()
            val lastAt = lastRequestAtNanos[endpointId] ?: 0L
            // Example: last GET at 1.00 s and now at 1.05 s give 1.00 + 0.15 − 1.05 = 0.10 s of
            // sleep. An unseen key starts from 0.
            val waitNanos = (lastAt + minInterval - now).coerceAtLeast(0L)
            if (waitNanos > 0L) {
                try {
                    val waitMillis = waitNanos / 1_000_000L
                    val waitRemainderNanos = (waitNanos % 1_000_000L).toInt()
                    Thread.sleep(waitMillis, waitRemainderNanos)
                } catch (cause: InterruptedException) {
                    // Restores the interrupt flag and surfaces cancellation as an IOException, the
                    // exception type OkHttp callers expect.
                    Thread.currentThread().interrupt()
                    throw IOException("Request cancelled while rate limited", cause)
                }
            }
            // The timestamp is taken after sleeping and still inside the lock, so the next caller
            // measures from this request's turn.
            lastRequestAtNanos[endpointId] = System.nanoTime()
        }

        // The internal routing header is stripped before the request goes out.
        return chain.proceed(
            request.newBuilder()
                .removeHeader("X-Bili-Endpoint-Id")
                .build()
        )
    }

    private companion object {
        const val GET_INTERVAL_NANOS = 150_000_000L
        const val WRITE_INTERVAL_NANOS = 500_000_000L
    }
}
