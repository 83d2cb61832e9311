/*
 * Fetches the WBI image and sub keys from the account nav endpoint and caches them for one hour.
 * get returns fresh cached keys without locking; otherwise it takes the mutex, checks again, and
 * calls fetchAndCache. fetchAndCache sends the request through HttpExecutionPipeline, decodes a
 * NavResponse, extracts both keys with WbiSigner.keyFromUrl and stores them. invalidate clears the
 * cache so the next get fetches again. HTTP and response-shape failures surface as
 * WbiKeyException.
 */
package com.example.bilitv.core.network.wbi

import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.HttpExecutionPipeline
import com.example.bilitv.core.network.dto.NavResponse
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.Request
import javax.inject.Inject
import javax.inject.Singleton

private const val NAV_URL = "https://api.bilibili.com/x/web-interface/nav"

/** Keys expire 1 hour after fetch. Duration of cached keys before refresh. */
private const val TTL_SECONDS = 3600L

@Singleton
class WbiKeyProviderImpl @Inject constructor(
    private val httpClient: BiliHttpClient,
) : WbiKeyProvider {

    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()
    private val signer = WbiSigner()
    private var cached: WbiKeys? = null
    private var inFlight = false

    override suspend fun get(forceRefresh: Boolean): WbiKeys {
        val now = currentEpochSeconds()
        val cachedKeys = cached
        // Fast path: for keys fetched at 1000, a get at 4599 returns the cache, while a get at
        // 4600 refetches because 3600 is not below TTL_SECONDS.
        if (cachedKeys != null && !forceRefresh && now - cachedKeys.fetchedAtEpochSeconds < TTL_SECONDS) {
            return cachedKeys
        }
        return mutex.withLock {
            val check = cached
            // Checking again under the lock lets callers queued behind a fetch reuse its result.
            // forceRefresh bypasses this check, so every forced caller fetches again.
            if (check != null && !forceRefresh && now - check.fetchedAtEpochSeconds < TTL_SECONDS) {
                return@withLock check
            }
            fetchAndCache()
        }
    }

    override fun invalidate() {
        // This runs without the mutex, so a fetch already running still stores its keys
        // afterwards.
        cached = null
    }

    private suspend fun fetchAndCache(): WbiKeys {
        val request = Request.Builder()
            .url(NAV_URL)
            .header("X-Bili-Endpoint-Id", EndpointId.ACCOUNT_NAV.value)
            .header("X-Bili-Endpoint-Auth", "OPTIONAL_COOKIE")
            .header("X-Bili-Endpoint-Profile", "WEB_API")
            .get()
            .build()

        val responseText = HttpExecutionPipeline.execute(httpClient.client, request) { resp ->
            if (!resp.isSuccessful) {
                throw WbiKeyException("nav HTTP ${resp.code}")
            }
            resp.body?.string() ?: throw WbiKeyException("Empty nav response body")
        }

        val navResponse = json.decodeFromString<NavResponse>(
            NavResponse.serializer(), responseText
        )

        // Codes 0 and -101 both go on to the wbi_img check, and any other code fails.
        if (navResponse.code != 0 && navResponse.code != -101) {
            throw WbiKeyException("nav returned code=${navResponse.code}: ${navResponse.message}")
        }

        val wbiImg = navResponse.data?.wbiImg
            ?: throw WbiKeyException("nav missing wbi_img field")

        val imgKey = signer.keyFromUrl(wbiImg.imgUrl)
        val subKey = signer.keyFromUrl(wbiImg.subUrl)

        // The timestamp is taken after the response arrives, so the hour counts from receipt
        // rather than from the request.
        val keys = WbiKeys(imgKey, subKey, currentEpochSeconds())
        cached = keys
        return keys
    }

    private fun currentEpochSeconds(): Long = System.currentTimeMillis() / 1000
}
