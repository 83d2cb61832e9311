/*
 * Describes one episode decoded from JSON with kotlinx.serialization, holding its ids, index
 * labels, title, cover, duration and badge.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent from the JSON decode as zero or empty strings.
 */
@Serializable
data class PgcEpisodeDto(
    val id: Long = 0,
    val bvid: String = "",
    val aid: Long = 0,
    val cid: Long = 0,
    val index: String = "",
    @SerialName("index_show") val indexShow: String = "",
    val title: String = "",
    val cover: String = "",
    val duration: Long = 0,
    val badge: String = "",
)
