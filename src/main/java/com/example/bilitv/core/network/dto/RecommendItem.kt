package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * One archive of the recommend, popular, ranking and newlist replies; absent keys decode as empty
 * or zero.
 */
@Serializable
data class RecommendItem(
    val bvid: String = "",
    val title: String = "",
    val pic: String = "",
    val duration: Long = 0,
    val pubdate: Long = 0,
    val owner: ApiOwner? = null,
    val stat: ApiStat? = null,
)
