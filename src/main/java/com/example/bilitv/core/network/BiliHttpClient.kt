package com.example.bilitv.core.network

import android.content.Context
import android.util.Log
import com.example.bilitv.core.api.AuthRequirement
import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.api.HeaderProfile
import com.example.bilitv.core.network.EndpointRequestFactory.Companion.ENDPOINT_AUTH_HEADER
import com.example.bilitv.core.network.EndpointRequestFactory.Companion.ENDPOINT_ID_HEADER
import com.example.bilitv.core.network.EndpointRequestFactory.Companion.ENDPOINT_PROFILE_HEADER
import com.example.bilitv.core.network.dto.TicketResponse
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The app's HTTP clients and cookie jar, plus the device cookies that the site expects before
 * playback (buvid3, buvid4, b_nut and the web ticket).
 */
@Singleton
class BiliHttpClient @Inject constructor(
    @ApplicationContext context: Context,
    private val accountSessionGate: AccountSessionGate,
) {
    val cookieStore = CookieStore(context)

    /**
     * The one place the app's API client is built. anonymousClient and ApiExecutor's resource
     * client derive from it with newBuilder, so an interceptor added here reaches all of them.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieStore)
        .addInterceptor(EndpointRateLimitInterceptor())
        .addInterceptor { chain -> applyHeaderProfile(chain) }
        .addNetworkInterceptor { chain -> applyEndpointAuth(chain) }
        .build()

    /** Sends and keeps no cookies: subtitles and the live danmaku websocket. */
    val anonymousClient: OkHttpClient = client.newBuilder()
        .cookieJar(CookieJar.NO_COOKIES)
        .build()

    private val json = Json { ignoreUnknownKeys = true }
    private val deviceCookieMutex = Mutex()

    /**
     * Gets the device cookies once per cookie jar: buvid3/buvid4 from the fingerprint endpoint,
     * the home page's cookies (b_nut among them), the buvid activation and the web ticket. A
     * failing step is logged and skipped, so this never fails the caller; it runs again while
     * buvid3 is missing.
     */
    suspend fun ensureBuvid3() = deviceCookieMutex.withLock {
        if (cookieStore.getCookie(API_HOST, "buvid3") != null) return@withLock
        runStep("spi") {
            val body = callDeviceEndpoint(EndpointId.FINGERPRINT_SPI)
            val envelope = json.decodeFromString(BiliEnvelope.serializer(JsonObject.serializer()), body)
            check(envelope.code == 0) { "spi code ${envelope.code}" }
            envelope.data?.get("b_3")?.jsonPrimitive?.contentOrNull?.let { setDeviceCookie("buvid3", it) }
            envelope.data?.get("b_4")?.jsonPrimitive?.contentOrNull?.let { setDeviceCookie("buvid4", it) }
        }
        // The home page answers with Set-Cookie, which the cookie jar keeps.
        runStep("home") { callDeviceEndpoint(EndpointId.BILI_HOME_COOKIE) }
        if (cookieStore.getCookie(API_HOST, "b_nut") == null) {
            setDeviceCookie("b_nut", (System.currentTimeMillis() / 1000).toString())
        }
        runStep("activate") {
            val payload = buildJsonObject { put("ua", USER_AGENT) }.toString()
            val body = callDeviceEndpoint(EndpointId.BUVID_ACTIVATE, mapOf("payload" to payload))
            val envelope = json.decodeFromString(BiliEnvelope.serializer(JsonObject.serializer()), body)
            check(envelope.code == 0) { "activate code ${envelope.code}" }
        }
        runStep("ticket") { refreshWebTicket() }
    }

    /** Renews the web ticket before a play URL request when it is missing or expired. */
    suspend fun ensurePlayCookies() = deviceCookieMutex.withLock {
        if (cookieStore.getCookie(API_HOST, "bili_ticket") == null) runStep("ticket") { refreshWebTicket() }
    }

    private suspend fun refreshWebTicket() {
        val body = callDeviceEndpoint(
            EndpointId.GEN_WEB_TICKET,
            mapOf(
                "context[ts]" to (System.currentTimeMillis() / 1000).toString(),
                "csrf" to cookieStore.getCookie(API_HOST, "bili_jct").orEmpty(),
            ),
        )
        val response = json.decodeFromString(TicketResponse.serializer(), body)
        val ticket = response.data?.takeIf { response.code == 0 && it.ticket.isNotBlank() }
            ?: error("ticket code ${response.code}")
        val expiresAtSeconds = ticket.createdAt + ticket.ttl
        cookieStore.setCookieWithExpiry(COOKIE_DOMAIN, "bili_ticket", ticket.ticket, expiresAtSeconds * 1000)
        cookieStore.setCookieWithExpiry(
            COOKIE_DOMAIN, "bili_ticket_expires", expiresAtSeconds.toString(), expiresAtSeconds * 1000,
        )
    }

    /** A catalog endpoint called with its internal headers, like EndpointRequestFactory builds. */
    private suspend fun callDeviceEndpoint(id: EndpointId, form: Map<String, String> = emptyMap()): String {
        val policy = EndpointCatalog.all.first { it.id == id }
        val builder = Request.Builder()
            .url(policy.host.baseUrl + policy.path)
            .header(ENDPOINT_AUTH_HEADER, policy.auth.name)
            .header(ENDPOINT_ID_HEADER, policy.id.value)
            .header(ENDPOINT_PROFILE_HEADER, policy.headerProfile.name)
        if (policy.method == "POST") {
            builder.post(FormBody.Builder().apply { form.forEach { (name, value) -> add(name, value) } }.build())
        }
        return accountSessionGate.withRequest {
            HttpExecutionPipeline.execute(client, builder.build()) { it.body?.string().orEmpty() }
        }
    }

    private fun setDeviceCookie(name: String, value: String) = cookieStore.setCookie(COOKIE_DOMAIN, name, value)

    private suspend fun runStep(name: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            runCatching { Log.w(TAG, "device cookie step $name failed (${error.javaClass.simpleName})") }
        }
    }

    /**
     * Sets the header profile's headers (those the request does not set itself) and turns the
     * internal profile and auth headers into a request tag, so they are never sent (websockets skip
     * network interceptors).
     */
    private fun applyHeaderProfile(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val profile = request.header(ENDPOINT_PROFILE_HEADER)
            ?.let { name -> runCatching { HeaderProfile.valueOf(name) }.getOrNull() }
        val headers = mapOf("User-Agent" to USER_AGENT) + when (profile) {
            HeaderProfile.WEB_API -> mapOf("Referer" to "https://www.bilibili.com/", "Origin" to "https://www.bilibili.com")
            HeaderProfile.PASSPORT_WEB ->
                mapOf("Referer" to "https://passport.bilibili.com/", "Origin" to "https://passport.bilibili.com")
            HeaderProfile.VIDEO_CDN -> mapOf("Referer" to "https://www.bilibili.com/")
            HeaderProfile.LIVE_API -> mapOf("Referer" to "https://live.bilibili.com/", "Origin" to "https://live.bilibili.com")
            HeaderProfile.LIVE_WEBSOCKET -> mapOf("Origin" to "https://live.bilibili.com")
            null -> emptyMap()
        }
        val builder = request.newBuilder().removeHeader(ENDPOINT_PROFILE_HEADER).removeHeader(ENDPOINT_AUTH_HEADER)
        request.header(ENDPOINT_AUTH_HEADER)?.let { name ->
            builder.tag(AuthRequirement::class.java, runCatching { AuthRequirement.valueOf(name) }.getOrNull())
        }
        headers.forEach { (name, value) -> if (request.header(name) == null) builder.header(name, value) }
        return chain.proceed(builder.build())
    }

    /** Endpoints whose auth is NONE go out without the cookie jar's Cookie header. */
    private fun applyEndpointAuth(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.tag(AuthRequirement::class.java) != AuthRequirement.NONE) return chain.proceed(request)
        return chain.proceed(request.newBuilder().removeHeader("Cookie").build())
    }

    private companion object {
        const val TAG = "BiliHttpClient"
        const val API_HOST = "api.bilibili.com"
        const val COOKIE_DOMAIN = "bilibili.com"
        const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Safari/537.36"
    }
}
