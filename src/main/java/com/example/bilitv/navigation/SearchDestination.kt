/*
 * Shows SearchScreen, forwarding each route it requests to onNavigate.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.navigation.NavBackStackEntry

import com.example.bilitv.feature.search.SearchScreen

@Composable
fun AnimatedContentScope.SearchDestination(
    contentResetNonce: Int,
    backStackEntry: NavBackStackEntry,
    onNavigate: (String) -> Unit,
) {
    // A change in contentResetNonce throws away SearchScreen's composition and remembered state,
    // so it starts over.
    key(contentResetNonce) {
        SearchScreen(onNavigate = { route -> onNavigate(route) })
    }
}
