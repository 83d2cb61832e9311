/*
 * Runs API requests through HttpExecutionPipeline, and wraps account-bound calls in
 * AccountSessionGate so they coordinate with account switches. In execute, the request's account
 * epoch tag is checked against the cookie store before the shared client sends the request. body
 * and executeBusinessResponse build on execute to read the body, decode it and check the business
 * code through EndpointRequestFactory. Anonymous resource fetches skip the gate and use a derived
 * client that sends no cookies.
 */
package com.example.bilitv.core.network

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.BusinessCodeResponse
import com.example.bilitv.core.api.EndpointPolicy
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

@Singleton
class ApiExecutor @Inject constructor(
    private val httpClient: BiliHttpClient,
    private val requestFactory: EndpointRequestFactory,
    private val accountSessionGate: AccountSessionGate,
) {
    // Derived from the shared client, but sends no cookies and follows no redirects.
    private val anonymousResourceClient: OkHttpClient by lazy {
        AnonymousResourceClientFactory.from(httpClient.client)
    }

    suspend fun <T> execute(
        request: Request,
        decode: (Response) -> T,
    ): T = accountSessionGate.withRequest {
        // Requests with no AccountScopeTag skip the epoch check.
        val expectedEpoch = request.tag(AccountScopeTag::class.java)?.epoch
        // 只做 epoch 快速前置校验。
        if (expectedEpoch != null && expectedEpoch != httpClient.cookieStore.accountEpoch()) {
            // Thrown as a cancellation so that a request for an account that has since changed
            // propagates as cancelled work, not as an API failure.
            throw CancellationException("Account changed before request")
        }
        HttpExecutionPipeline.execute(httpClient.client, request, decode)
    }

    suspend fun <T> withAccountSwitch(block: suspend () -> T): T =
        accountSessionGate.withAccountSwitch(block)

    suspend fun <T> withAccountScope(block: suspend (accountKey: String) -> T): T =
        accountSessionGate.withRequest {
            // Extract DedeUserID from the cookie store as account key.
            val dedeUserId = httpClient.cookieStore.getCookie("api.bilibili.com", "DedeUserID")
                ?.toLongOrNull()?.takeIf { it > 0 }
            // A missing, non-numeric, zero or negative ID maps to "guest"; for example, "0" gives
            // "guest" and "42" gives "42".
            val accountKey = dedeUserId?.toString() ?: "guest"
            block(accountKey)
        }

    // Uses the cookie-free client and bypasses AccountSessionGate.
    suspend fun <T> executeAnonymousResource(request: Request, decode: (Response) -> T): T =
        HttpExecutionPipeline.execute(anonymousResourceClient, request, decode)

    suspend fun body(request: Request): String =
        execute(request) { response ->
            response.body?.string() ?: throw ApiResponseException(endpointKey(request), "empty response body")
        }

    suspend fun <T> executeEnvelope(
        policy: EndpointPolicy,
        request: Request,
        decode: (String) -> BiliEnvelope<T>,
    ): BiliEnvelope<T> = executeBusinessResponse(policy, request, decode)

    suspend fun <T : BusinessCodeResponse> executeBusinessResponse(
        policy: EndpointPolicy,
        request: Request,
        decode: (String) -> T,
    ): T =
        execute(request) { response ->
            val responseBody = response.body?.string()
                ?: throw ApiResponseException(policy.id.value, "empty response body")
            val envelope = try {
                decode(responseBody)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                // Only the exception's class name goes into the message, not its text.
                throw ApiResponseException(policy.id.value, "invalid response (${exception.javaClass.simpleName})")
            }
            // The envelope is returned only if this check returns normally.
            requestFactory.validateBusinessCode(policy, envelope.code, envelope.message)
            envelope
        }

    /**
     * A non-blank X-Bili-Endpoint-Id header is used first; otherwise the key is host plus encoded
     * path, such as "api.bilibili.com/x/a".
     */
    private fun endpointKey(request: Request): String =
        request.header("X-Bili-Endpoint-Id")?.takeIf { it.isNotBlank() }
            ?: request.url.host + request.url.encodedPath
}
