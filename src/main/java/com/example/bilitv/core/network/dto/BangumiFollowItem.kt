/*
 * One followed bangumi entry; every field has a default, so JSON missing any key still decodes.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BangumiFollowItem(
    @SerialName("season_id") val seasonId: Long = 0L,
    val title: String = "",
    val cover: String = "",
    @SerialName("new_ep") val newEp: BangumiNewEp? = null,
    @SerialName("is_finish") val isFinish: Int = 0,
    val badge: String = ""
)
