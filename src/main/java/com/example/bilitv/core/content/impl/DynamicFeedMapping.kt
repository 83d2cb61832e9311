/*
 * Holds the mapped cards of a dynamic feed with its raw, skipped and unmapped counts.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.VideoCard

internal data class DynamicFeedMapping(
    val cards: List<VideoCard>,
    val rawItemCount: Int,
    val ignoredNonVideoCount: Int,
    val unmappedVideoCount: Int,
)
