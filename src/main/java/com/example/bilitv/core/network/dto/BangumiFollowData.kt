/*
 * Wraps followed bangumi items; a missing list decodes as empty.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BangumiFollowData(
    val list: List<BangumiFollowItem> = emptyList()
)
