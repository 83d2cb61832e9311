/*
 * Hosts the dynamic feed screen as a navigation destination, passing the refresh nonce through and
 * forwarding route requests to the caller's navigation callback.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.navigation.NavBackStackEntry
import com.example.bilitv.feature.dynamic.DynamicScreen

@Composable
internal fun AnimatedContentScope.DynamicDestination(
    backStackEntry: NavBackStackEntry,
    contentResetNonce: Int,
    refreshNonce: Int,
    onNavigate: (String) -> Unit,
) {
    // A new reset nonce recreates the screen with fresh state.
    key(contentResetNonce) {
        // refreshNonce reaches the screen as topRefreshSeq without recreating it, unlike
        // contentResetNonce.
        DynamicScreen(
            topRefreshSeq = refreshNonce,
            onNavigate = { route -> onNavigate(route) },
        )
    }
}
