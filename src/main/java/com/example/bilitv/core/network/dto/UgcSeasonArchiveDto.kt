/*
 * Holds one archive entry's id, title, picture, publish time, duration, author and stats.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that omits a field leaves zero, empty or null.
 */
@Serializable
data class UgcSeasonArchiveDto(
    val aid: Long = 0,
    val title: String = "",
    val pic: String = "",
    val pubdate: Long = 0,
    val duration: Long = 0,
    val author: ApiOwner? = null,
    val stat: ApiStat? = null,
)
