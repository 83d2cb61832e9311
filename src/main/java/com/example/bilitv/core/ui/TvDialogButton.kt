/*
 * Renders a dialog text button for TV remotes that draws a white rounded border only while it
 * holds focus, and uses the app's text colors for the enabled and disabled states.
 */
package com.example.bilitv.core.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TvDialogButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Set by onFocusChanged below and read for the border color, so each focus change recomposes
    // the border.
    var isFocused by remember { mutableStateOf(false) }
    val colors = ButtonDefaults.textButtonColors(
        contentColor = BiliColors.textPrimary,
        disabledContentColor = BiliColors.textTertiary
    )

    // The caller's modifier comes first, then the 48dp minimum height, then the focus listener and
    // border, so the border is drawn around the button's final size.
    TextButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .border(
                width = 2.dp,
                color = if (isFocused) Color.White else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            ),
        enabled = enabled,
        colors = colors
    ) {
        Text(text, fontSize = 16.sp)
    }
}
