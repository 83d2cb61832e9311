/*
 * Serializable view and danmaku counts, each defaulting to zero when absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApiStat(
    val view: Long = 0L,
    val danmaku: Long = 0L,
)
