/*
 * Describes one load; the defaults give page 1, replacing results, with areas not refreshed.
 */
package com.example.bilitv.feature.live

private data class LiveLoad(
    val parentId: Int?,
    val childId: Int?,
    val accountKey: String,
    val page: Int = 1,
    val append: Boolean = false,
    val refreshAreas: Boolean = false,
)
