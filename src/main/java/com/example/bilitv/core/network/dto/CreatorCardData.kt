/*
 * Models a creator card payload; every field has a default, so JSON with missing keys still
 * decodes.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatorCardData(
    val card: CreatorCardDto? = null,
    val follower: Long? = null,
    @SerialName("archive_count") val archiveCount: Long? = null,
)
