package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.example.bilitv.feature.player.CollectionPlayerScreen

@Composable
fun AnimatedContentScope.PlayerDestination(
    backStackEntry: NavBackStackEntry,
    onNavigate: (String) -> Unit,
) {
    // Shown for the collection route. Bundle.getLong returns 0 for an absent cid, so absent and
    // zero both become null.
    CollectionPlayerScreen(
        bvid = backStackEntry.arguments?.getString("bvid").orEmpty(),
        // A cid of 0 means "not given"
        cid = backStackEntry.arguments?.getLong("cid")?.takeIf { it != 0L },
        onNavigate = onNavigate,
    )
}
