/*
 * Declares search operations: a Flow of suggestions for each query, paged results and hot
 * searches. Every history call takes an expectedAccountKey. The delete and clear history calls
 * return a Boolean, while recording a search returns nothing.
 */
package com.example.bilitv.core.content

import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.SearchRequest
import com.example.bilitv.core.model.SearchResult
import com.example.bilitv.core.model.SearchSuggestion

import kotlinx.coroutines.flow.Flow

interface SearchRepository {
    fun suggestions(query: String): Flow<List<SearchSuggestion>>
    suspend fun searchPage(request: SearchRequest): PageResult<SearchResult>
    suspend fun recentSearches(expectedAccountKey: String): List<String>
    suspend fun recordSearch(keyword: String, expectedAccountKey: String)
    suspend fun deleteSearchHistoryKeyword(
        keyword: String,
        expectedAccountKey: String,
    ): Boolean
    suspend fun clearSearchHistory(expectedAccountKey: String): Boolean
    suspend fun hotSearches(): List<HotSearchItem>
}
