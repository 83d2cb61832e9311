/*
 * Serializable danmaku and view counts, each defaulting to zero when missing.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PgcRankStat(
    val danmaku: Long = 0L,
    val view: Long = 0L
)
