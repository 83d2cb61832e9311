/*
 * Keeps the home feed of video sections in a state flow, filled first from a local content cache
 * and then from the network, and loads further pages per section on request. refreshHome reads the
 * cache entry keyed by the signed-in user id (or guest) and shows it. It then either serves a
 * still-fresh cached copy or fetches the recommend and popular sections, publishes them and stores
 * them for fifteen minutes. A generation counter shared by refreshHome and invalidateAccountFeed
 * makes a superseded refresh drop its result instead of publishing or storing it. fetchChannelFeed
 * and fetchFeedMore go straight to the network and never touch the cache.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.HomeRepository
import com.example.bilitv.core.database.ContentCacheDao
import com.example.bilitv.core.database.ContentCacheEntity
import com.example.bilitv.core.model.HomeFeed
import com.example.bilitv.core.model.HomeSection
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.HomeChannelFeedData
import com.example.bilitv.core.network.dto.PopularData
import com.example.bilitv.core.network.dto.RecommendData
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

@Singleton
class HomeRepositoryImpl @Inject constructor(
    private val httpClient: BiliHttpClient,
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
    private val contentCacheDao: ContentCacheDao,
) : HomeRepository {
    /**
     * Unknown keys are skipped, so extra fields in API responses or in stored cache JSON do not
     * make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Null means nothing is loaded for the current account yet; observers see it again after
     * invalidateAccountFeed.
     */
    private val _homeFeed = MutableStateFlow<HomeFeed?>(null)
    // Bumped on every refresh or invalidation; results from an older generation are discarded.
    private val refreshGeneration = AtomicLong()
    /**
     * Cache key whose stored feed is already in _homeFeed; while it matches, refreshHome skips
     * re-reading the cache just to show something. It is volatile because refreshes run on IO
     * threads.
     */
    @Volatile private var loadedCacheKey: String? = null

    override fun observeHome(): Flow<HomeFeed?> = _homeFeed

    override fun invalidateAccountFeed() {
        // Bumping first makes any in-flight refresh discard its result, so the previous account's
        // feed cannot reappear after this reset.
        refreshGeneration.incrementAndGet()
        loadedCacheKey = null
        _homeFeed.value = null
    }

    override suspend fun refreshHome(force: Boolean): Unit = withContext(Dispatchers.IO) {
        val generation = refreshGeneration.incrementAndGet()
        val cacheKey = homeCacheKey()
        // This is true only on first use, after an account change or after invalidation; the
        // stored feed is shown regardless of its age.
        if (loadedCacheKey != cacheKey) {
            val cachedFeed = readCachedHome(cacheKey)
            // A null from the cache is still published, so an account with no cached feed clears
            // the old one instead of keeping it.
            if (generation == refreshGeneration.get()) {
                loadedCacheKey = cacheKey
                _homeFeed.value = cachedFeed
            }
        }
        val now = System.currentTimeMillis()
        // Cleanup failures are ignored, but cancellation is rethrown so the coroutine still stops.
        runCatching { contentCacheDao.clearExpired(now) }.onFailure { if (it is CancellationException) throw it }
        if (!force) {
            val cached = contentCacheDao.getByKey(cacheKey)
            // Freshness is a strict comparison: cachedAt 1000 with ttl 900000 at now 901000 gives
            // 900000, which is not less than 900000, so the network path runs.
            if (cached != null && now - cached.cachedAtEpochMs < cached.ttlMs) {
                val feed = runCatching { json.decodeFromString(HomeFeed.serializer(), cached.contentJson) }
                    .getOrElse { error ->
                        if (error is CancellationException) throw error
                        // An undecodable entry counts as a miss and falls through to the network
                        // instead of failing the refresh.
                        null
                    }
                if (feed != null) {
                    // Returns even when superseded, leaving publication to the newer refresh.
                    if (generation == refreshGeneration.get()) _homeFeed.value = feed
                    return@withContext
                }
            }
        }

        // An empty section is null and is dropped, so both being empty yields a feed with no
        // sections, which is still published and cached.
        val sections = listOfNotNull(fetchRecommend(), fetchPopular())
        val feed = HomeFeed(sections)
        if (generation != refreshGeneration.get()) return@withContext
        _homeFeed.value = feed
        runCatching {
            // Checked again right before the write, so a superseded refresh cannot overwrite the
            // newer cache entry.
            if (generation != refreshGeneration.get()) return@runCatching
            // cachedAtEpochMs is the time taken before the fetch. The ttl is 15 minutes, which is
            // 900000 ms.
            contentCacheDao.upsert(
                ContentCacheEntity(
                    cacheKey = cacheKey,
                    contentJson = json.encodeToString(HomeFeed.serializer(), feed),
                    cachedAtEpochMs = now,
                    ttlMs = 15L * 60L * 1000L,
                ),
            )
        }.onFailure { if (it is CancellationException) throw it }
    }

    override suspend fun fetchChannelFeed(rid: Int, displayId: Int): PageResult<VideoCard> = withContext(Dispatchers.IO) {
        // first throws if the catalog has no entry for this id.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.HOME_CHANNEL_FEED }
        val queryParams = homeChannelFeedQuery(rid, displayId)
        val request = requestFactory.buildRequest(policy, queryParams)
        val envelope = apiExecutor.executeEnvelope(policy, request) {
            json.decodeFromString(BiliEnvelope.serializer(HomeChannelFeedData.serializer()), it)
        }
        mapHomeChannelFeed(envelope, displayId)
    }

    override suspend fun fetchFeedMore(sectionId: String, key: String?): PageResult<VideoCard> = withContext(Dispatchers.IO) {
        when (sectionId) {
            "popular" -> {
                // A missing or non-numeric key follows page 1, which refreshHome showed; a sub-1
                // key starts at page 1. The next key is the following page.
                val page = key?.toIntOrNull()?.coerceAtLeast(1) ?: 2
                val policy = EndpointCatalog.all.first { it.id == EndpointId.HOME_POPULAR }
                val queryParams = mapOf("pn" to page.toString(), "ps" to POPULAR_PAGE_SIZE.toString())
                val request = requestFactory.buildRequest(policy, queryParams)
                val envelope = apiExecutor.executeEnvelope(policy, request) {
                    json.decodeFromString(BiliEnvelope.serializer(PopularData.serializer()), it)
                }
                val cards = envelope.data?.list.orEmpty().map { it.toHomeVideoCard() }
                // Key "3" requests page 3 and returns next key "4"; an empty page sets hasMore to
                // false.
                PageResult(cards, (page + 1).toString(), cards.isNotEmpty())
            }
            "recommend" -> {
                // Recommend keys are a running index. Without a key it starts at 1, and values
                // below 1 are raised to 1.
                val idx = key?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                val policy = EndpointCatalog.all.first { it.id == EndpointId.HOME_RECOMMEND }
                val queryParams = mapOf("fresh_idx" to idx.toString(), "fresh_idx_1h" to idx.toString())
                val request = requestFactory.buildRequest(policy, queryParams)
                val envelope = apiExecutor.executeEnvelope(policy, request) {
                    json.decodeFromString(BiliEnvelope.serializer(RecommendData.serializer()), it)
                }
                val page = envelope.data?.item.orEmpty().map { it.toHomeVideoCard() }
                // The index advances by the number of cards, and by at least one. With idx 1 and
                // 20 cards the next key is "21"; with no cards it is "2" and hasMore is false.
                PageResult(page, (idx + page.size.coerceAtLeast(1)).toString(), page.isNotEmpty())
            }
            else -> PageResult(emptyList(), nextKey = null, hasMore = false)
        }
    }

    private suspend fun fetchRecommend(): HomeSection? {
        val policy = EndpointCatalog.all.first { it.id == EndpointId.HOME_RECOMMEND }
        // Built without query params, unlike the paged calls in fetchFeedMore.
        val request = requestFactory.buildRequest(policy)
        val envelope = apiExecutor.executeEnvelope(policy, request) {
            json.decodeFromString(BiliEnvelope.serializer(RecommendData.serializer()), it)
        }
        val cards = envelope.data?.item.orEmpty().map { it.toHomeVideoCard() }
        return if (cards.isEmpty()) null else HomeSection("recommend", "推荐", cards)
    }

    private suspend fun fetchPopular(): HomeSection? {
        val policy = EndpointCatalog.all.first { it.id == EndpointId.HOME_POPULAR }
        val request = requestFactory.buildRequest(policy)
        val envelope = apiExecutor.executeEnvelope(policy, request) {
            json.decodeFromString(BiliEnvelope.serializer(PopularData.serializer()), it)
        }
        val cards = envelope.data?.list.orEmpty().map { it.toHomeVideoCard() }
        return if (cards.isEmpty()) null else HomeSection("popular", "热门", cards)
    }

    /**
     * Returns null for a missing or undecodable entry and ignores the ttl, since this only fills
     * the screen while refreshHome continues.
     */
    private suspend fun readCachedHome(cacheKey: String): HomeFeed? =
        runCatching {
            contentCacheDao.getByKey(cacheKey)?.let {
                json.decodeFromString(HomeFeed.serializer(), it.contentJson)
            }
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            null
        }

    private fun homeCacheKey(): String {
        // The cookie must parse as a positive number: "12345" gives "home:12345", while a missing
        // cookie or "0" gives "home:guest".
        val userId = httpClient.cookieStore.getCookie("api.bilibili.com", "DedeUserID")
            ?.toLongOrNull()
            ?.takeIf { it > 0 }
            ?.toString()
            ?: "guest"
        return "home:$userId"
    }

}
