/*
 * Describes one watch-later entry for kotlinx.serialization; defaults let missing JSON keys decode
 * as empty strings, zeros or nulls.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class WatchLaterItemDto(
    val aid: Long = 0L,
    val bvid: String = "",
    val title: String = "",
    val pic: String = "",
    val owner: ApiOwner? = null,
    val stat: ApiStat? = null,
    val duration: Long = 0L,
    val pubdate: Long? = null
)
