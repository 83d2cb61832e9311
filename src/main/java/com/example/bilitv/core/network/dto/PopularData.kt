package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Popular and ranking replies list their archives under "list".
 */
@Serializable
data class PopularData(
    val list: List<RecommendItem> = emptyList(),
)
