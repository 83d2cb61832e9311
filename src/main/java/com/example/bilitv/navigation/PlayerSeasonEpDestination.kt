/*
 * Opens the player for a season and an episode read from the entry's arguments, forwarding route
 * requests outward.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.bilitv.feature.player.PlayerScreen

@Composable
internal fun AnimatedContentScope.PlayerSeasonEpDestination(
    backStackEntry: NavBackStackEntry,
    onNavigate: (String) -> Unit,
) {
    // Missing keys and null arguments give 0, which is passed on as it is rather than turned into
    // null.
    val seasonId = backStackEntry.arguments?.getLong("seasonId") ?: 0L
    val epId = backStackEntry.arguments?.getLong("epId") ?: 0L
    PlayerScreen(
        initialSeasonId = seasonId,
        initialEpId = epId,
        onNavigate = { route -> onNavigate(route) },
    )
}
