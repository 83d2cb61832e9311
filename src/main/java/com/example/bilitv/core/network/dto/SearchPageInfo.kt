/*
 * Page counts for one SearchData.pageInfo entry; each field missing from input stays null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SearchPageInfo(
    val numResults: Int? = null,
    val numPages: Int? = null,
    val total: Int? = null,
    val pages: Int? = null
)
