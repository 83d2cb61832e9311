package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * One archive of a season or series page; duration is in seconds.
 */
@Serializable
data class CreatorCollectionArchiveDto(
    val aid: Long = 0,
    val bvid: String = "",
    val title: String = "",
    val pic: String = "",
    val duration: Long = 0,
    val pubdate: Long = 0,
    val owner: ApiOwner? = null,
    val stat: ApiStat? = null,
)
