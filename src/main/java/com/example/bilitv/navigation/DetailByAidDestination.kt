/*
 * Opens DetailScreen for the aid argument of the back stack entry, forwarding each route it
 * requests to onNavigate.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.example.bilitv.feature.detail.DetailScreen

@Composable
fun AnimatedContentScope.DetailByAidDestination(
    backStackEntry: NavBackStackEntry,
    onNavigate: (String) -> Unit,
) {
    // Absent arguments or an absent aid key both give 0L.
    DetailScreen(
        aid = backStackEntry.arguments?.getLong("aid") ?: 0L,
        onNavigate = { route -> onNavigate(route) },
    )
}
