/*
 * Plain value for one sidebar entry; the icon may be null.
 */
package com.example.bilitv.core.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class SidebarItem(
    val id: String,
    val label: String,
    val icon: ImageVector?,
    val route: String
)
