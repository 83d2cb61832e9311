/*
 * Opens the live player for the room id and title read from the entry's arguments, forwarding
 * route requests outward.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.bilitv.feature.live.LivePlayerScreen

@Composable
internal fun AnimatedContentScope.LiveRoomDestination(
    backStackEntry: NavBackStackEntry,
    onNavigate: (String) -> Unit,
) {
    // A missing key and null arguments both give roomId 0.
    val roomId = backStackEntry.arguments?.getLong("roomId") ?: 0L
    val title = backStackEntry.arguments?.getString("title") ?: ""
    LivePlayerScreen(
        roomId = roomId,
        title = title,
        onNavigate = { route -> onNavigate(route) },
    )
}
