/*
 * Serializable entry pairing a VideoCard with its own id and cid.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoCollectionItem(
    val id: Long,
    val video: VideoCard,
    val cid: Long
)
