package com.example.bilitv.core.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two schemes with identical fields compare equal, and copy() can derive a
 * variant by overriding single fields.
 */
data class BiliColorScheme(
    // Brand
    val brandRed: Color,
    val brandDim: Color,
    val accent: Color,

    // Backgrounds
    val background: Color,
    val surface: Color,
    val surfaceDeep: Color,
    val card: Color,             // card/container bg
    val cardRaised: Color,       // elevated elements
    val cardFocused: Color,      // focus highlight bg

    // Text
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textBody: Color,

    // Semantic
    val success: Color,
    val error: Color,

    // Special
    val liveBadge: Color,        // LIVE badge background
    val sidebarText: Color,

    // Appearance metadata
    val isLight: Boolean
)
