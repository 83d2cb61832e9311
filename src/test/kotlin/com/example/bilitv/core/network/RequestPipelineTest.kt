/*
 * Drives the request path from EndpointRequestFactory through ApiExecutor, with a real
 * BiliHttpClient, a fixed WBI key provider and a MockWebServer. Requests are built for the real
 * host; toServer then rewrites scheme, host and port so they reach the mock server with path,
 * query, headers and body kept. The client's cookie store decides whether session-only endpoints
 * can be built, and advancing its account epoch cancels requests built earlier. The tests cover
 * WBI signing, session and csrf preconditions, envelope codes, account cancellation, retries and
 * cookie persistence across a restart.
 */
package com.example.bilitv.core.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.network.wbi.WbiKeyProvider
import com.example.bilitv.core.network.wbi.WbiKeys
import com.example.bilitv.core.network.wbi.WbiSigner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RequestPipelineTest {
    /**
     * A fixed key pair, so signatures are reproducible.
     */
    private val keys = WbiKeys("7cd084941338484aae1ad9425b84077c", "49233f0f9f75f51d72dbd1aec9d243f7", 0)
    private val gate = AccountSessionGate()
    private val http = BiliHttpClient(ApplicationProvider.getApplicationContext(), gate)
    /**
     * get always returns the fixed keys whatever forceRefresh says, and invalidate does nothing,
     * so no request ever goes out for keys.
     */
    private val factory = EndpointRequestFactory(
        object : WbiKeyProvider {
            override suspend fun get(forceRefresh: Boolean) = keys
            override fun invalidate() = Unit
        },
        http,
    )
    private val executor = ApiExecutor(http, factory, gate)
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Looks up the shipped policy; first() throws NoSuchElementException if the catalog lacks the
     * id.
     */
    private fun policy(id: EndpointId) = EndpointCatalog.all.first { it.id == id }

    /** The factory's request, sent to the mock server instead of the site's host. */
    private fun Request.toServer(): Request =
        newBuilder().url(url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()).build()

    /**
     * Runs under the ACCOUNT_NAV policy, which decides which envelope codes are accepted, and
     * decodes an envelope whose data is any JSON object.
     */
    private suspend fun nav(request: Request) = executor.executeEnvelope(policy(EndpointId.ACCOUNT_NAV), request.toServer()) {
        Json.decodeFromString(BiliEnvelope.serializer(JsonObject.serializer()), it)
    }

    @Test
    fun wbiSignedQueryIsTheSignersOutput() = runBlocking<Unit> {
        // The WBI scheme's known answer: these keys give the mixin key ea1db124af3c7062474693fa704f4ff8.
        assertEquals(
            "bar=514&foo=114&wts=1702204169&zab=1919810&w_rid=8f6f2b5b3d485fe1886cec6a0be8c5d4",
            WbiSigner().sign(mapOf("foo" to "114", "bar" to "514", "zab" to "1919810"), keys, 1_702_204_169).canonicalQuery,
        )

        val params = mapOf("keyword" to "中文 a+b", "search_type" to "video", "page" to "1")
        // wts is read back from the built URL, so the expected signature uses the same timestamp.
        val url = factory.buildRequest(policy(EndpointId.SEARCH_TYPE), params).url
        val wts = url.queryParameter("wts")!!.toLong()
        val sent = url.queryParameterNames.associateWith { url.queryParameter(it)!! }
        // queryParameter returns decoded values, so the non-ASCII keyword with its space and plus
        // must survive encoding. Comparing whole maps also catches any extra or missing parameter.
        assertEquals(WbiSigner().sign(params, keys, wts).parameters, sent)
    }

    @Test
    fun cookieEndpointsNeedSessionAndWritesNeedCsrf() = runBlocking<Unit> {
        assertThrows(IllegalStateException::class.java) {
            // With no session cookie, a cookie endpoint cannot be built. runBlocking is needed
            // because assertThrows takes a non-suspending lambda.
            runBlocking { factory.buildRequest(policy(EndpointId.WATCH_LATER_LIST)) }
        }
        http.cookieStore.setCookie("api.bilibili.com", "SESSDATA", "s")
        assertEquals("GET", factory.buildRequest(policy(EndpointId.WATCH_LATER_LIST)).method)

        val like = policy(EndpointId.ARCHIVE_LIKE)
        // A write whose form lacks csrf is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { factory.buildRequest(like, formParams = mapOf("bvid" to "BV1", "like" to "1")) }
        }
        val body = factory.buildRequest(like, formParams = mapOf("bvid" to "BV1", "csrf" to "t")).body as FormBody
        // csrf is expected as the second form field, after bvid.
        assertEquals("csrf" to "t", body.name(1) to body.value(1))
    }

    @Test
    fun envelopeCodesOutsideThePolicyFail() = runBlocking<Unit> {
        server.enqueue(MockResponse().setBody("""{"code":-101,"message":"not logged in","data":{"isLogin":false}}"""))
        server.enqueue(MockResponse().setBody("""{"code":-352,"message":"risk"}"""))
        val request = factory.buildRequest(policy(EndpointId.ACCOUNT_NAV))

        // Both responses are queued in order: -101 is accepted by this policy and returns the
        // envelope; -352 is not, so the second call throws.
        assertEquals(-101, nav(request).code)
        assertThrows(IllegalStateException::class.java) { runBlocking { nav(request) } }
    }

    @Test
    fun requestOfAnEarlierAccountIsCancelledUnsent() = runBlocking<Unit> {
        val request = factory.buildRequest(policy(EndpointId.ACCOUNT_NAV))
        // The epoch moves on after the request was built, so the executor cancels it before
        // sending and the server records nothing.
        http.cookieStore.advanceAccountEpoch()

        assertThrows(CancellationException::class.java) { runBlocking { nav(request) } }
        assertEquals(0, server.requestCount)
    }

    @Test
    fun onlySafeGetsAreRetriedOnce() = runBlocking<Unit> {
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("""{"code":0,"data":{}}"""))
        // The 503 on this GET is retried once, so two requests reach the server.
        assertEquals(0, nav(factory.buildRequest(policy(EndpointId.ACCOUNT_NAV))).code)
        assertEquals(2, server.requestCount)

        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("""{"code":0}"""))
        http.cookieStore.setCookie("api.bilibili.com", "SESSDATA", "s")
        // This POST is not retried: its 503 surfaces as ApiHttpException after one more request, 3
        // in total, and the queued success stays unused.
        val like = factory.buildRequest(policy(EndpointId.ARCHIVE_LIKE), formParams = mapOf("csrf" to "t")).toServer()
        val failure = assertThrows(ApiHttpException::class.java) { runBlocking { executor.body(like) } }
        assertEquals(503, failure.statusCode)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun cookiesOutliveARestartThroughTheCiphersAndLogoutClearsThem() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // A restarted app: a fresh cookie state over the same preferences file and key alias.
        fun restarted() = CookieStore(
            object : CookieSnapshotStorage by SharedPreferencesCookieSnapshotStorage(context) {
                // Each restarted store gets its own identity object instead of the delegate's.
                override val storageIdentity: Any get() = this
            },
            RecoveringCookieSnapshotCipher(compatibleCookieSnapshotCipher(context, "bilitv.cookie.store.v1")),
        )
        http.cookieStore.setCookie("api.bilibili.com", "DedeUserID", "20001")
        http.cookieStore.setCookie("api.bilibili.com", "SESSDATA", "secret-sess")
        // The persisted snapshot must not hold the cookie value in plain text.
        assertFalse(SharedPreferencesCookieSnapshotStorage(context).readEncryptedSnapshot()!!.contains("secret-sess"))
        // A new store decrypts the snapshot with the same key alias and finds the cookie.
        assertEquals("secret-sess", restarted().getCookie("api.bilibili.com", "SESSDATA"))

        http.cookieStore.logoutAccount("20001")
        // Logging out the account whose DedeUserID was stored leaves nothing for a restarted store
        // to read.
        assertNull(restarted().getCookie("api.bilibili.com", "SESSDATA"))
    }
}
