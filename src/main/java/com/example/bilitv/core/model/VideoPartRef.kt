/*
 * Serializable reference that identifies one part by bvid, aid, cid and page number together.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoPartRef(
    val bvid: String,
    val aid: Long,
    val cid: Long,
    val page: Int,
)
