/*
 * Holds one episode's ids, title, cover and duration, serializable; fields from indexShow onward
 * default to empty or zero when absent.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PgcEpisode(
    val epId: Long,
    val title: String,
    val coverUrl: String,
    val duration: Long,
    val indexShow: String = "",
    val bvid: String = "",
    val aid: Long = 0,
    val cid: Long = 0
)
