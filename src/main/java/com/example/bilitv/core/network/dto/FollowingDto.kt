package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * One followed user; absent keys decode as zero or empty.
 */
@Serializable
data class FollowingDto(
    val mid: Long = 0,
    val uname: String = "",
    val face: String = "",
)
