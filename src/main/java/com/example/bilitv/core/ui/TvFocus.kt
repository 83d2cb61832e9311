package com.example.bilitv.core.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * TV focus visual constants.
 */
object TvFocus {
    val BorderColor = Color(0xFFFFFFFF)
    val BorderWidth = 2.dp
    val CornerRadius = 8.dp

    /** Background tint on focus. */
    val FocusedBackground = Color(0x26FFFFFF)

    /** Scale factor when focused. */
    val FocusedScale = 1.05f
}
