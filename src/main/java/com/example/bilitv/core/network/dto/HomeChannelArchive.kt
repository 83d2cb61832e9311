package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * One channel feed archive; goto is "av" or blank for plain videos.
 */
@Serializable
data class HomeChannelArchive(
    val goto: String = "",
    val bvid: String = "",
    val aid: Long = 0,
    val title: String = "",
    val cover: String = "",
    val duration: Long = 0,
    val pubdate: Long = 0,
    val author: ApiOwner? = null,
    val stat: ApiStat? = null,
)
