/*
 * Shows LiveScreen, letting the caller either rebuild it from scratch or just signal a refresh.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.navigation.NavBackStackEntry

import com.example.bilitv.feature.live.LiveScreen

@Composable
fun AnimatedContentScope.LiveDestination(
    contentResetNonce: Int,
    refreshNonce: Int,
    backStackEntry: NavBackStackEntry,
    onNavigate: (String) -> Unit,
) {
    // Changing contentResetNonce discards the screen's remembered state and composes it anew,
    // while refreshNonce reaches the same instance as a plain parameter.
    key(contentResetNonce) {
        LiveScreen(
            refreshNonce = refreshNonce,
            onNavigate = { route -> onNavigate(route) },
        )
    }
}
