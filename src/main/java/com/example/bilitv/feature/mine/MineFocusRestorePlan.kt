/*
 * Result of mineFocusRestorePlan: the item to focus, its key, and the scroll anchor.
 */
package com.example.bilitv.feature.mine

data class MineFocusRestorePlan(
    val targetIndex: Int,
    val targetKey: String?,
    val anchorIndex: Int,
    val anchorOffsetPx: Int,
)
