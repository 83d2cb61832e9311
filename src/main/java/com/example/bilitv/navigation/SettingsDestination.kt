/*
 * Shows SettingsScreen, forwarding each route it requests to onNavigate.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.navigation.NavBackStackEntry

import com.example.bilitv.feature.settings.SettingsScreen

@Composable
fun AnimatedContentScope.SettingsDestination(
    contentResetNonce: Int,
    backStackEntry: NavBackStackEntry,
    onNavigate: (String) -> Unit,
) {
    // When contentResetNonce changes, key drops this SettingsScreen with its remembered state and
    // composes a new one.
    key(contentResetNonce) {
        SettingsScreen(onNavigate = { route -> onNavigate(route) })
    }
}
