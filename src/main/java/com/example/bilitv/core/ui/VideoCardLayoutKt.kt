/*
 * Shares the card size and metadata visibility through the composition and builds adaptive grid
 * columns from the current card size.
 */
@file:JvmName("VideoCardLayoutKt")

package com.example.bilitv.core.ui

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import com.example.bilitv.core.model.VideoCardSize

/**
 * Static local, so a new provided size recomposes the whole subtree under it.
 */
val LocalVideoCardSize = staticCompositionLocalOf { VideoCardSize.STANDARD }

val LocalVideoCardMetadataVisibility =
    staticCompositionLocalOf { VideoCardMetadataVisibility() }

@Composable
fun adaptiveVideoGridCells(): GridCells {
    val size = LocalVideoCardSize.current
    // Remembered per size, so GridCells is rebuilt only when the card size changes.
    return remember(size) { GridCells.Adaptive(minSize = size.minColumnWidthDp.dp) }
}
