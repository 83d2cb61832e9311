/*
 * Serializable creator profile record; the follower and video counts default to null when not
 * supplied.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatorProfile(
    val mid: Long,
    val name: String,
    val faceUrl: String,
    val description: String,
    val followerCount: Long? = null,
    val videoCount: Long? = null,
)
