/*
 * Decides, from available and content widths, whether the detail screen splits player and related
 * panel side by side, and sizes the player frame.
 */
package com.example.bilitv.feature.detail

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object DetailLayoutPolicy {
    val playerMinWidthForSplit = 360.dp
    val playerMaxWidth = 640.dp
    val horizontalPadding = 16.dp
    val relatedPanelWidth = 320.dp
    /**
     * Threshold is two minimum-width players plus both paddings: 360*2 + 16*2 = 752.dp.
     */
    val sideBySideMinWidth = playerMinWidthForSplit * 2 + horizontalPadding * 2

    fun isSideBySide(availableWidth: Dp): Boolean =
        availableWidth >= sideBySideMinWidth

    fun playerFrameWidth(
        availableWidth: Dp,
        contentWidth: Dp,
        sideBySide: Boolean,
    ): Dp {
        // Split mode halves the width left after padding, so 800.dp gives 384.dp, then the width
        // is capped by 640.dp and contentWidth.
        val playerAreaWidth = if (sideBySide) {
            (availableWidth - horizontalPadding * 2) / 2
        } else {
            availableWidth
        }.coerceAtLeast(0.dp)
        return playerAreaWidth
            .coerceAtMost(playerMaxWidth)
            .coerceAtMost(contentWidth.coerceAtLeast(0.dp))
    }
}
