/*
 * Serializable record of one video part: its cid, page number, title and duration.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoPage(
    val cid: Long,
    val page: Int,
    val title: String,
    val duration: Long,
)
