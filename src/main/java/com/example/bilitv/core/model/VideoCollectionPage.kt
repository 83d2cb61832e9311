/*
 * Holds one serializable page of a video collection, with its position, total count, items and
 * nullable nextAid.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoCollectionPage(
    val collectionId: Long,
    val ownerMid: Long,
    val title: String,
    val totalCount: Int,
    val startIndex: Int,
    val items: List<VideoCollectionItem>,
    val nextAid: Long?,
)
