/*
 * Groups a list of video cards under an id and title, and kotlinx.serialization can encode and
 * decode it.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HomeSection(
    val id: String,
    val title: String,
    val items: List<VideoCard>,
)
