package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/** Paged result for UP owners. */
@Serializable
data class PagedUps(
    val items: List<UpInfo> = emptyList(),
    val hasMore: Boolean = false
)
