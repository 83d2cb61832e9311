/*
 * Deserialized list of RecommendItem entries; a missing archives field yields an empty list.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegionNewListData(
    val archives: List<RecommendItem> = emptyList(),
)
