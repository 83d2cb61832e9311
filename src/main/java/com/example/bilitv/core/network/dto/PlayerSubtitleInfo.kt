/*
 * Serializable wrapper around the subtitle items, which decodes to an empty list when the key is
 * absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PlayerSubtitleInfo(
    val subtitles: List<PlayerSubtitleItem> = emptyList()
)
