/*
 * Serializable titled list of video items with an owner id, an optional totalCount, and isComplete
 * defaulting to false.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoCollection(
    val id: Long,
    val title: String,
    val ownerMid: Long,
    val items: List<VideoCollectionItem>,
    val totalCount: Int? = null,
    val isComplete: Boolean = false
)
