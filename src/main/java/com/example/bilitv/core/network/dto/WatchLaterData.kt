/*
 * Serializable holder of watch-later items, where a missing list decodes as an empty one.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class WatchLaterData(
    val list: List<WatchLaterItemDto> = emptyList(),
)
