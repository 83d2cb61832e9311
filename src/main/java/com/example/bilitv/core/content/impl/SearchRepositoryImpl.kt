/*
 * Serves search suggestions, paged results and hot searches over the network, plus per-account
 * search history from the DAO. Each network call looks up its endpoint policy in EndpointCatalog
 * by id, builds a request with the factory, runs it through the API executor and decodes the body
 * with a lenient Json instance. History calls run inside apiExecutor.withAccountScope and act only
 * when the scoped account equals the caller's expected key. nextSearchPageKey decides from
 * response metadata whether another page exists.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.HotSearchItem
import com.example.bilitv.core.content.SearchRepository
import com.example.bilitv.core.database.SearchHistoryDao
import com.example.bilitv.core.database.SearchHistoryEntity
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.SearchRequest
import com.example.bilitv.core.model.SearchResult
import com.example.bilitv.core.model.SearchSuggestion
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.dto.SearchData
import com.example.bilitv.core.network.dto.SuggestResponse
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json

@Singleton
class SearchRepositoryImpl @Inject constructor(
    private val requestFactory: EndpointRequestFactory,
    private val apiExecutor: ApiExecutor,
    private val searchHistoryDao: SearchHistoryDao
) : SearchRepository {

    private val json = Json { ignoreUnknownKeys = true }

    override fun suggestions(query: String): Flow<List<SearchSuggestion>> = flow {
        // Queries shorter than two characters emit an empty list without any network call.
        if (query.length < 2) { emit(emptyList()); return@flow }
        try {
            // first throws if the catalog lacks this id; inside this try that also ends as an
            // empty list.
            val policy = EndpointCatalog.all.first { it.id == EndpointId.SEARCH_SUGGEST }
            val request = requestFactory.buildRequest(policy, mapOf("term" to query))
            val resp = apiExecutor.executeBusinessResponse(policy, request) { body ->
                json.decodeFromString(SuggestResponse.serializer(), body)
            }
            val list = resp.result?.tag?.map { SearchSuggestion(it.value, it.type) } ?: emptyList()
            emit(list)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)

    override suspend fun searchPage(request: SearchRequest): PageResult<SearchResult> =
        withContext(Dispatchers.IO) {
            // A page outside 1..100 throws IllegalArgumentException before any request is built.
            require(request.page in 1..MAX_SEARCH_PAGES) {
                "搜索页码超出限制"
            }

            val policy = EndpointCatalog.all.first { it.id == EndpointId.SEARCH_TYPE }
            val params = buildMap {
                put("keyword", request.keyword)
                put("search_type", request.searchType)
                put("page", request.page.toString())
                // A blank order is left out of the parameters entirely rather than sent as an
                // empty value.
                if (request.order.isNotBlank()) {
                    put("order", request.order)
                }
            }
            val httpRequest = requestFactory.buildRequest(policy, params)
            // Unlike suggestions and hot searches, failures here propagate to the caller, and a
            // missing data field throws IllegalStateException.
            val body = apiExecutor.executeEnvelope(policy, httpRequest) { raw ->
                json.decodeFromString(BiliEnvelope.serializer(SearchData.serializer()), raw)
            }.data ?: error("搜索响应缺少数据")

            // Entries that toSearchResult cannot map are dropped, so a page may hold fewer than
            // the page size of items.
            val items = body.result.mapNotNull { item ->
                item.toSearchResult(request.searchType)
            }
            val nextKey = nextSearchPageKey(
                request.page,
                DEFAULT_PAGE_SIZE,
                MAX_SEARCH_PAGES,
                body,
                request.searchType
            )
            PageResult(
                items = items,
                nextKey = nextKey,
                hasMore = nextKey != null
            )
        }

    /**
     * If the scoped account differs from the expected one, no history is read and the list is
     * empty.
     */
    override suspend fun recentSearches(expectedAccountKey: String): List<String> =
        withContext(Dispatchers.IO) {
            apiExecutor.withAccountScope { accountKey ->
                if (accountKey != expectedAccountKey) return@withAccountScope emptyList()
                searchHistoryDao.getRecent(accountKey).map { it.keyword }
            }
        }

    override suspend fun recordSearch(keyword: String, expectedAccountKey: String) {
        withContext(Dispatchers.IO) {
            // Trimmed and capped at 100 characters, the same way as in deleteSearchHistoryKeyword,
            // so deleting a recorded keyword matches its stored form; whitespace-only input is
            // ignored.
            val normalized = keyword.trim().take(100)
            if (normalized.isEmpty()) return@withContext
            apiExecutor.withAccountScope { accountKey ->
                if (accountKey != expectedAccountKey) return@withAccountScope
                // Deleting first makes a repeated keyword move to the newest position instead of
                // being stored twice; trimRecent then limits how many rows this account keeps.
                searchHistoryDao.deleteKeyword(accountKey, normalized)
                searchHistoryDao.insert(
                    SearchHistoryEntity(
                        accountKey = accountKey,
                        keyword = normalized,
                        searchedAtEpochMs = System.currentTimeMillis()
                    )
                )
                searchHistoryDao.trimRecent(accountKey)
            }
        }
    }

    override suspend fun hotSearches(): List<HotSearchItem> = withContext(Dispatchers.IO) {
        try {
            val policy = EndpointCatalog.all.first { it.id == EndpointId.SEARCH_HOT_SQUARE }
            // Asks for at most ten trending entries for the web platform.
            val request = requestFactory.buildRequest(policy, mapOf("limit" to "10", "platform" to "web"))
            val resp = apiExecutor.executeEnvelope(policy, request) { body ->
                json.decodeFromString(BiliEnvelope.serializer(SearchSquareData.serializer()), body)
            }
            // A null keyword becomes empty, a null or blank show_name falls back to the keyword,
            // and entries whose keyword is blank are filtered out; missing trending data gives an
            // empty list.
            resp.data?.trending?.list?.map { t ->
                HotSearchItem(
                    keyword = t.keyword ?: "",
                    showName = t.show_name?.ifBlank { t.keyword ?: "" } ?: t.keyword ?: "",
                    icon = t.icon ?: "",
                    heatScore = t.heat_score ?: 0
                )
            }?.filter { it.keyword.isNotBlank() } ?: emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) { emptyList() }
    }

    override suspend fun clearSearchHistory(expectedAccountKey: String): Boolean =
        withContext(Dispatchers.IO) {
            // Returns false without clearing anything on an account mismatch, true once the
            // account's history is cleared.
            apiExecutor.withAccountScope { accountKey ->
                if (accountKey != expectedAccountKey) return@withAccountScope false
                searchHistoryDao.clearAccount(accountKey)
                true
            }
        }

    override suspend fun deleteSearchHistoryKeyword(
        keyword: String,
        expectedAccountKey: String
    ): Boolean = withContext(Dispatchers.IO) {
        val normalized = keyword.trim().take(100)
        // False for empty input or an account mismatch; true after the delete call, whether or not
        // a row matched.
        if (normalized.isEmpty()) return@withContext false
        apiExecutor.withAccountScope { accountKey ->
            if (accountKey != expectedAccountKey) return@withAccountScope false
            searchHistoryDao.deleteKeyword(accountKey, normalized)
            true
        }
    }

    private companion object {
        private const val DEFAULT_PAGE_SIZE = 20
        private const val MAX_SEARCH_PAGES = 100
    }
}

/**
 * Returns the next page number as text, or null to stop. After the maxPages cap it tries, in
 * order, the per-type pageInfo page count, the per-type result count, the top-level page count,
 * the top-level result count, and finally whether this page was full. Example: page 3, page size
 * 20, numResults 55 gives 60 >= 55 and null; numResults 65 gives "4".
 */
internal fun nextSearchPageKey(
    currentPage: Int,
    pageSize: Int,
    maxPages: Int,
    response: SearchData,
    searchType: String = "",
): String? {
    if (currentPage >= maxPages) return null

    // The server's page size is used only when positive; otherwise the caller's size applies.
    val effectivePageSize = response.pageSize?.takeIf { it > 0 } ?: pageSize
    val meta = response.pageInfo[searchType]
    // Negative per-type counts are treated as absent, but zero is kept, so numPages 0 stops paging
    // at once.
    val numPages = meta?.numPages?.takeIf { it >= 0 } ?: meta?.pages?.takeIf { it >= 0 }
    val numResults = meta?.numResults?.takeIf { it >= 0 } ?: meta?.total?.takeIf { it >= 0 }

    when {
        numPages != null -> {
            if (currentPage >= numPages) return null
        }
        numResults != null -> {
            // Widening to Long keeps currentPage times page size from overflowing Int.
            if (currentPage.toLong() * effectivePageSize >= numResults) return null
        }
        // Top-level counts are trusted only when positive, unlike the per-type ones.
        response.numPages > 0 -> {
            if (currentPage >= response.numPages) return null
        }
        response.numResults > 0 -> {
            if (currentPage.toLong() * effectivePageSize >= response.numResults) return null
        }
        else -> {
            // With no counts at all, only a full page implies more; an item counts when its type
            // matches or either type is blank, so 19 matching items at size 20 stops paging.
            val visibleCount = response.result.count {
                searchType.isBlank() || it.type.isBlank() || it.type == searchType
            }
            if (visibleCount < effectivePageSize) return null
        }
    }

    return (currentPage + 1).toString()
}
