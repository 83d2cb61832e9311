/*
 * Serializable record of a focused position on a route; section, item and index may each be null,
 * and the scroll offset defaults to zero.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FocusMemory(
    val route: String,
    val sectionId: String?,
    val itemId: String?,
    val index: Int?,
    val savedAtEpochMs: Long,
    val scrollAnchorIndex: Int? = null,
    val scrollAnchorOffsetPx: Int = 0
)
