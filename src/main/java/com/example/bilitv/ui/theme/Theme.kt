/*
 * Wraps app content in a full-size box painted with BiliColors.background, so whatever is drawn
 * inside sits on that backdrop.
 */
package com.example.bilitv.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.bilitv.core.ui.BiliColors

@Composable
fun BLBLZDTheme(
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BiliColors.background)
    ) {
        // The content is drawn inside the box, on top of the background.
        content()
    }
}
