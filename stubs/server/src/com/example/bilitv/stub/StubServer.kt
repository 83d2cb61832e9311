// Stand-in for the video site's servers, which cannot be reached here: the API, passport, live,
// search and www hosts, the media, image and subtitle CDNs, live streams and the live danmaku
// websocket. It runs in-process on OkHttp's MockWebServer as an HTTPS tunnelling proxy with a
// certificate for the site's host names made at start. start() points the JVM's standard settings
// at it (https.proxyHost/Port and http.proxyHost/Port for every OkHttp and HttpURLConnection
// client, the trust store for its certificate), so the app's clients reach it with their URLs,
// cookies and headers unchanged; the Host header (or the CONNECT line) tells which host was meant.
// stop() closes the live danmaku websockets and puts the settings back. Replies are computed from
// StubState (seeded from stubs/server/data.json) and the request; see ApiRoutes, LiveRoutes and
// CdnRoutes.
package com.example.bilitv.stub

import kotlinx.serialization.json.JsonElement
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.encodeUtf8
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/** A business error: answered as the site's envelope with this code and message. */
class ApiError(val code: Int, message: String) : Exception(message)

/** One request as the stub sees it: the URL the client meant, its cookies and form. */
class Call(val request: RecordedRequest, val url: HttpUrl) {
    val host: String get() = url.host
    val path: String get() = url.encodedPath
    val method: String get() = request.method.orEmpty()
    val cookies: Map<String, String> by lazy {
        request.headers.values("Cookie").flatMap { it.split(';') }.mapNotNull {
            val eq = it.indexOf('=')
            if (eq <= 0) null else it.substring(0, eq).trim() to it.substring(eq + 1).trim()
        }.toMap()
    }
    val form: Map<String, String> by lazy {
        val type = request.getHeader("Content-Type").orEmpty()
        if (!type.startsWith("application/x-www-form-urlencoded")) emptyMap()
        else request.body.clone().readUtf8().split('&').filter { it.isNotEmpty() }.associate {
            val eq = it.indexOf('=')
            val name = if (eq < 0) it else it.substring(0, eq)
            val value = if (eq < 0) "" else it.substring(eq + 1)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }

    fun query(name: String): String? = url.queryParameter(name)
    fun param(name: String): String? = query(name) ?: form[name]
    fun long(name: String): Long? = param(name)?.toLongOrNull()
    fun int(name: String, default: Int): Int = param(name)?.toIntOrNull() ?: default
}

class StubServer private constructor(val state: StubState, private val dataDir: File) : Dispatcher() {
    private val tunnel = MockWebServer()
    private val plain = MockWebServer()
    private val saved = mutableMapOf<String, String?>()
    private var savedContext: SSLContext? = null
    private var savedFactory: javax.net.ssl.SSLSocketFactory? = null
    private val api = ApiRoutes(this)
    private val live = LiveRoutes(this)
    private val cdn = CdnRoutes(this)

    fun media(name: String): File = File(dataDir, "media/$name")

    fun sessionOf(call: Call): Session? = call.cookies["SESSDATA"]?.let { state.sessions[it] }

    /** The mid of the logged-in caller, or the site's -101 answer. */
    fun requireLogin(call: Call): Session = sessionOf(call) ?: throw ApiError(-101, "账号未登录")

    /** Writes need a login and the csrf form field equal to the session's bili_jct. */
    fun requireCsrf(call: Call): Session {
        val session = requireLogin(call)
        if (call.form["csrf"] != session.csrf || call.cookies["bili_jct"] != session.csrf) {
            throw ApiError(-111, "csrf 校验失败")
        }
        return session
    }

    /**
     * WBI-signed endpoints need wts (within an hour of now) and a w_rid that signs the other query
     * parameters with the keys nav hands out, as the site's scheme computes it: md5 of the query
     * (sorted by name, values without ! ' ( ) *, percent-encoded) followed by the mixin key (the
     * characters of imgKey + subKey in the order of MIXIN_TABLE).
     */
    fun checkWbi(call: Call) {
        val wts = call.query("wts")?.toLongOrNull()
        fun encode(text: String) = URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("%7E", "~")
        val query = call.url.queryParameterNames.filter { it != "w_rid" }.sorted().joinToString("&") {
            encode(it) + "=" + encode(call.url.queryParameter(it).orEmpty().filterNot { c -> c in "!'()*" })
        }
        val keys = state.seed.wbiImgKey + state.seed.wbiSubKey
        val expected = (query + MIXIN_TABLE.map { keys[it] }.joinToString("")).encodeUtf8().md5().hex()
        if (wts == null || expected != call.query("w_rid") ||
            kotlin.math.abs(System.currentTimeMillis() / 1000 - wts) > WBI_MAX_SKEW
        ) {
            throw ApiError(-403, "访问权限不足")
        }
    }

    // The phone that scans the login QR code. No key means the newest one issued.
    fun scanQr(qrcodeKey: String? = null) = synchronized(state) { qr(qrcodeKey).scanned = true }

    fun confirmQr(qrcodeKey: String? = null) = synchronized(state) {
        qr(qrcodeKey).apply { scanned = true; confirmed = true }
    }

    private fun qr(key: String?): QrKey =
        (if (key == null) state.qrKeys.values.lastOrNull() else state.qrKeys[key]) ?: error("No QR key issued")

    override fun peek(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") {
            val host = request.requestLine.split(' ').getOrNull(1)?.substringBeforeLast(':').orEmpty()
            return if (isSiteHost(host)) {
                MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            } else {
                MockResponse().setResponseCode(403).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END)
            }
        }
        val url = targetUrl(request) ?: return MockResponse().setResponseCode(400)
        if (!isSiteHost(url.host)) return MockResponse().setResponseCode(403)
        val call = Call(request, url)
        return try {
            when {
                url.host == "api.live.bilibili.com" || url.host.endsWith(".chat.bilibili.com") ||
                    url.encodedPath.startsWith("/live-bvc/") -> live.route(call)
                url.host.endsWith(".hdslb.com") || url.host.endsWith(".bilivideo.com") -> cdn.route(call)
                else -> synchronized(state) { api.route(call) }
            }
        } catch (e: ApiError) {
            json(obj("code" to e.code, "message" to e.message, "ttl" to 1))
        }
    }

    /** The URL the client meant: the Host header through the tunnel, the request line through the plain proxy. */
    private fun targetUrl(request: RecordedRequest): HttpUrl? {
        val target = request.requestLine.split(' ').getOrNull(1) ?: return null
        if (target.startsWith("http://") || target.startsWith("https://")) return target.toHttpUrlOrNull()
        val host = request.getHeader("Host") ?: return null
        return "https://$host$target".toHttpUrlOrNull()
    }

    private fun isSiteHost(host: String) = SITE_DOMAINS.any { host == it || host.endsWith(".$it") }

    private fun start(): StubServer {
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("BiliTV stub root").build()
        val leaf = HeldCertificate.Builder().signedBy(root).commonName("BiliTV stub").apply {
            CERTIFICATE_HOSTS.forEach { addSubjectAlternativeName(it) }
        }.build()
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
        tunnel.useHttps(serverCertificates.sslSocketFactory(), tunnelProxy = true)
        tunnel.protocols = listOf(Protocol.HTTP_1_1)
        tunnel.dispatcher = this
        plain.dispatcher = this
        tunnel.start()
        plain.start()

        val trustStore = File.createTempFile("bilitv-stub", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("bilitv-stub-root", root.certificate)
            trustStore.outputStream().use { store(it, TRUST_PASSWORD.toCharArray()) }
        }
        setProperty("https.proxyHost", tunnel.hostName)
        setProperty("https.proxyPort", tunnel.port.toString())
        setProperty("http.proxyHost", plain.hostName)
        setProperty("http.proxyPort", plain.port.toString())
        setProperty("javax.net.ssl.trustStore", trustStore.path)
        setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // HttpURLConnection keeps the default context it made first; give it one trusting the stub.
        val clientCertificates = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build()
        savedContext = SSLContext.getDefault()
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        SSLContext.setDefault(clientCertificates.sslContext())
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory())
        return this
    }

    fun stop() {
        saved.forEach { (name, value) ->
            if (value == null) System.clearProperty(name) else System.setProperty(name, value)
        }
        saved.clear()
        savedContext?.let { SSLContext.setDefault(it) }
        savedFactory?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
        live.closeSockets()
        tunnel.shutdown()
        plain.shutdown()
    }

    private fun setProperty(name: String, value: String) {
        if (name !in saved) saved[name] = System.getProperty(name)
        System.setProperty(name, value)
    }

    companion object {
        private const val TRUST_PASSWORD = "bilitv-stub"
        private const val WBI_MAX_SKEW = 3_600L
        // The first 32 indices of the scheme's table: the rest never reach the mixin key.
        private val MIXIN_TABLE = listOf(46, 47, 18, 2, 53, 8, 23, 32, 15, 50, 10, 31, 58, 3, 45, 35, 27, 43, 5, 49, 33, 9, 42, 19, 29, 28, 14, 39, 12, 38, 41, 13)
        private val SITE_DOMAINS = listOf("bilibili.com", "hdslb.com", "bilivideo.com")
        private val CERTIFICATE_HOSTS = listOf(
            "api.bilibili.com", "passport.bilibili.com", "api.live.bilibili.com", "s.search.bilibili.com",
            "www.bilibili.com", "*.bilibili.com", "*.chat.bilibili.com", "*.hdslb.com", "*.bilivideo.com",
        )

        /** Starts the stand-in seeded from stubs/server/data.json (or the folder in bilitv.stub.dir). */
        fun start(dataDir: File = File(System.getProperty("bilitv.stub.dir") ?: "stubs/server")): StubServer =
            StubServer(StubState.load(File(dataDir, "data.json")), dataDir).start()
    }
}

fun json(body: JsonElement, status: Int = 200): MockResponse = MockResponse()
    .setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(body.toString())

/** The site's usual envelope around data. */
fun ok(data: Any?): MockResponse = json(obj("code" to 0, "message" to "0", "ttl" to 1, "data" to data))

fun notFound(): MockResponse = MockResponse().setResponseCode(404)
