/*
 * Holds one watch-history entry decoded from JSON with kotlinx.serialization, with optional nested
 * history part info.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing JSON keys decode as empty strings, zero or null instead
 * of failing.
 */
@Serializable
data class HistoryItemDto(
    val title: String = "",
    val cover: String = "",
    val pic: String = "",
    val author_name: String = "",
    val view_at: Long = 0,
    val progress: Long = 0,
    val duration: Long = 0,
    val bvid: String = "",
    val aid: Long = 0,
    val cid: Long = 0,
    val kid: Long = 0,
    val uri: String = "",
    val history: HistoryPartInfo? = null,
)
