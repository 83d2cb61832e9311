/*
 * Holds one search-square entry for kotlinx.serialization; every field defaults to null, so
 * missing keys decode to null.
 */
package com.example.bilitv.core.content.impl

import kotlinx.serialization.Serializable

@Serializable
internal data class SearchSquareItem(
    val keyword: String? = null,
    val show_name: String? = null,
    val icon: String? = null,
    val heat_score: Long? = null,
    val goto: String? = null,
    val uri: String? = null,
)
