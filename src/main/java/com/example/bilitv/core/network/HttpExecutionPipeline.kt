/*
 * Runs one request on the IO dispatcher and returns the caller's decode result. It gives GET
 * requests whose catalog policy has a safe retry class at most two attempts, and all other
 * requests one. The endpoint is found through the id header written by EndpointRequestFactory.
 * Failures surface as ApiHttpException for non-2xx responses or ApiNetworkException for
 * IOExceptions.
 */
package com.example.bilitv.core.network

import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.api.RetryClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Applies only endpoint-safe retry rules: only GET requests with a safe retry class are retried,
 * and all delays stay off the main dispatcher.
 */
object HttpExecutionPipeline {
    private val policiesById = EndpointCatalog.all.associateBy { it.id }
    private val SAFE_GET_RETRIES = setOf(RetryClass.IDEMPOTENT_GET, RetryClass.WBI_GET, RetryClass.QR_POLL)
    private val RETRYABLE_HTTP_CODES = setOf(408, 429, 500, 502, 503, 504)

    suspend fun <T> execute(
        client: OkHttpClient,
        request: Request,
        decode: (Response) -> T,
    ): T = withContext(Dispatchers.IO) {
        val endpointId = request.header(EndpointRequestFactory.ENDPOINT_ID_HEADER)
        val endpointKey = endpointId?.takeIf { it.isNotBlank() }
            ?: "${request.url.host}${request.url.encodedPath}"
        // A missing or uncatalogued id gives a null policy, which means a single attempt.
        val policy = endpointId?.let { policiesById[EndpointId(it)] }
        val maxAttempts = if (
            request.method == "GET" && policy?.retryClass in SAFE_GET_RETRIES
        ) {
            2
        } else {
            1
        }
        var attempt = 0
        while (true) {
            attempt++

            try {
                val response = client.await(request)
                // On the last attempt, a retryable status falls through and becomes
                // ApiHttpException.
                if (attempt < maxAttempts && response.code in RETRYABLE_HTTP_CODES) {
                    val delayMs = retryDelayMs(response, attempt)
                    // The response is closed before waiting so its connection is released.
                    response.close()
                    delay(delayMs)
                    continue
                }
                response.use {
                    if (!it.isSuccessful) {
                        throw ApiHttpException(endpoint = endpointKey, statusCode = it.code)
                    }
                    return@withContext decode(it)
                }
            } catch (exception: IOException) {
                // decode also runs inside this try, so an IOException thrown while decoding is
                // retried like a transport failure.
                if (attempt >= maxAttempts) {
                    throw ApiNetworkException(
                        endpoint = endpointKey,
                        errorType = exception.javaClass.simpleName,
                    )
                }
                // The first failure out of two attempts waits 250 ms.
                delay(attempt * 250L)
            }
        }
        // The loop only leaves by returning or throwing, so this is never reached.
        error("unreachable")
    }

    private fun retryDelayMs(response: Response, attempt: Int): Long {
        val retryAfterSeconds = response.header("Retry-After")?.toLongOrNull()
        val serverDelay = retryAfterSeconds?.times(1_000L)
        return when {
            // A 429 with "Retry-After: 5" waits 2000 ms after clamping, and "0" waits 250 ms. A
            // 503 on attempt 1 waits 250 ms. A date-form Retry-After parses to null and uses the
            // attempt-based delay.
            response.code == 429 && serverDelay != null -> serverDelay.coerceIn(250L, MAX_RETRY_DELAY_MS)
            else -> (attempt * 250L).coerceAtMost(MAX_RETRY_DELAY_MS)
        }
    }

    private const val MAX_RETRY_DELAY_MS: Long = 2_000L
}
