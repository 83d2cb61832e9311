/*
 * Shows PgcDetailScreen for the seasonId and epId arguments and hands onNavigate to it directly.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.example.bilitv.feature.detail.PgcDetailScreen

@Composable
fun AnimatedContentScope.PgcDetailDestination(
    backStackEntry: NavBackStackEntry,
    onNavigate: (String) -> Unit,
) {
    // Each id falls back to 0L when the arguments or its key are absent, so either one may arrive
    // as zero.
    PgcDetailScreen(
        seasonId = backStackEntry.arguments?.getLong("seasonId") ?: 0L,
        epId = backStackEntry.arguments?.getLong("epId") ?: 0L,
        onNavigate = onNavigate,
    )
}
