/*
 * Opens the player from an aid argument, which is passed only as the history fallback id.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.bilitv.feature.player.PlayerScreen

@Composable
internal fun AnimatedContentScope.PlayerAidDestination(
    backStackEntry: NavBackStackEntry,
    onNavigate: (String) -> Unit,
) {
    // Null arguments and a missing key both yield 0 here.
    val aid = backStackEntry.arguments?.getLong("aid") ?: 0L
    PlayerScreen(
        historyAidFallback = aid,
        onNavigate = onNavigate,
    )
}
