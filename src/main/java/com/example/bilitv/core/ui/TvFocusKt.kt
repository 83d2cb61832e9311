/*
 * Provides one modifier that makes any element focusable and clickable with a TV focus look. While
 * focused, it draws a 2dp white border, fills a tinted or caller-chosen background and, if asked,
 * animates a scale-up. Focus state comes from a single interaction source that clickable and
 * focusable share, so both report to the same isFocused value.
 */
@file:JvmName("TvFocusKt")

package com.example.bilitv.core.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * TV-wide focus modifier: white 2dp border and tinted background when focused,
 * with an optional scale-up.
 */
fun Modifier.tvFocusable(
    interactionSource: MutableInteractionSource? = null,
    onClick: () -> Unit,
    cornerRadius: Dp = TvFocus.CornerRadius,
    scaleOnFocus: Boolean = false,
    onFocused: (() -> Unit)? = null,
    background: Color? = null
): Modifier = composed {
    // Without a caller's source, one is remembered here for this element.
    val interactionSource = interactionSource ?: remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Animates between 1f and TvFocus.FocusedScale; with scaleOnFocus false, the target stays 1f
    // even while the element is focused.
    val scale by animateFloatAsState(
        targetValue = if (isFocused && scaleOnFocus) TvFocus.FocusedScale else 1f,
        label = "tv_focus_scale"
    )
    // A caller's background shows only while the element is focused, and unfocused elements are
    // always transparent; for example, background = Red gives Red on focus and Transparent
    // otherwise.
    val bg = when {
        isFocused && background != null -> background
        isFocused -> TvFocus.FocusedBackground
        else -> Color.Transparent
    }
    val shape = RoundedCornerShape(cornerRadius)
    // onFocused runs each time the element gains focus, not on every recomposition while focused.
    if (onFocused != null) {
        LaunchedEffect(isFocused) { if (isFocused) onFocused() }
    }
    // Built from Modifier rather than this, because composed already chains the result after the
    // receiver. Indication on clickable is null, so the border, background and scale are the only
    // visual feedback.
    Modifier
        .scale(scale)
        .background(bg)
        .border(
            width = if (isFocused) TvFocus.BorderWidth else 0.dp,
            color = if (isFocused) TvFocus.BorderColor else Color.Transparent,
            shape = shape
        )
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
        .focusable(interactionSource = interactionSource)
}
