/*
 * Bundles the like flag, coin count and favorite flag for a video.
 */
package com.example.bilitv.core.content

data class VideoInteractionState(
    val liked: Boolean,
    val coinCount: Int,
    val favorite: Boolean,
)
