package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * The recommend feed lists its cards under "item".
 */
@Serializable
data class RecommendData(
    val item: List<RecommendItem> = emptyList(),
)
