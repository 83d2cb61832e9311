/*
 * Opens the player for a bvid and an optional cid taken from the entry's arguments, forwarding
 * route requests outward.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.bilitv.feature.player.PlayerScreen

@Composable
internal fun AnimatedContentScope.PlayerBvidCidDestination(
    backStackEntry: NavBackStackEntry,
    onNavigate: (String) -> Unit,
) {
    val bvid = backStackEntry.arguments?.getString("bvid") ?: ""
    // A non-positive cid means "not specified".
    val cid = backStackEntry.arguments?.getLong("cid")?.takeIf { it > 0L }
    PlayerScreen(
        initialBvid = bvid,
        initialCid = cid,
        onNavigate = { route -> onNavigate(route) },
    )
}
