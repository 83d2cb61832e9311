/*
 * Flags choosing which metadata items a video card shows; all default to shown.
 */
package com.example.bilitv.core.ui

data class VideoCardMetadataVisibility(
    val showViewCount: Boolean = true,
    val showDuration: Boolean = true,
    val showPublishDate: Boolean = true
)
