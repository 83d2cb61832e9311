/*
 * Decodes the ep_id key into episodeId, which is 0 when absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PgcIndexEpisodeDto(
    @SerialName("ep_id") val episodeId: Long = 0L,
)
