package com.example.bilitv.core.content.impl

import com.example.bilitv.core.network.dto.SearchData

/**
 * Returns the next page number as a string, or null when paging should stop.
 */
internal fun nextSearchPageKey(
    currentPage: Int,
    pageSize: Int,
    maxPages: Int,
    response: SearchData,
    searchType: String = "",
): String? {
    if (currentPage >= maxPages) return null

    val effectivePageSize = response.pageSize?.takeIf { it > 0 } ?: pageSize
    val meta = response.pageInfo[searchType]
    // Per-type counts are used first. Negative values are ignored.
    val numPages = meta?.numPages?.takeIf { it >= 0 } ?: meta?.pages?.takeIf { it >= 0 }
    val numResults = meta?.numResults?.takeIf { it >= 0 } ?: meta?.total?.takeIf { it >= 0 }

    when {
        numPages != null -> {
            if (currentPage >= numPages) return null
        }
        numResults != null -> {
            // Multiplied as Long to avoid Int overflow. For example, page 3 with 20 per page
            // reaches 60, which is at least 55 results, so paging stops.
            if (currentPage.toLong() * effectivePageSize >= numResults) return null
        }
        response.numPages > 0 -> {
            if (currentPage >= response.numPages) return null
        }
        response.numResults > 0 -> {
            if (currentPage.toLong() * effectivePageSize >= response.numResults) return null
        }
        else -> {
            // With no counts available, a page with fewer matching items than the page size is
            // treated as the last.
            val visibleCount = response.result.count {
                searchType.isBlank() || it.type.isBlank() || it.type == searchType
            }
            if (visibleCount < effectivePageSize) return null
        }
    }

    return (currentPage + 1).toString()
}
