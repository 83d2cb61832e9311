/*
 * Holds one player control's id, description, optional icon or text, and active flag.
 */
package com.example.bilitv.feature.player

import androidx.compose.ui.graphics.vector.ImageVector

internal data class CtrlButton(
    val id: CtrlId,
    val desc: String,
    val icon: ImageVector? = null,
    val text: String? = null,
    val active: Boolean = false
)
