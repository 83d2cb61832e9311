package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * follower stays null when the reply leaves it out.
 */
@Serializable
data class CreatorRelationStatData(
    val mid: Long = 0,
    val follower: Long? = null,
)
