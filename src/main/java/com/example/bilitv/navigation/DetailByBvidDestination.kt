/*
 * Opens DetailScreen for the bvid string argument of the back stack entry, forwarding each route
 * it requests to onNavigate.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.example.bilitv.feature.detail.DetailScreen

@Composable
fun AnimatedContentScope.DetailByBvidDestination(
    backStackEntry: NavBackStackEntry,
    onNavigate: (String) -> Unit,
) {
    // Absent arguments or an absent bvid give an empty string, never null.
    DetailScreen(
        bvid = backStackEntry.arguments?.getString("bvid").orEmpty(),
        onNavigate = { route -> onNavigate(route) },
    )
}
