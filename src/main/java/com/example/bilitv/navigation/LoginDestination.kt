/*
 * Shows LoginScreen without reading any back stack arguments, passing each route it requests on to
 * onNavigate.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.example.bilitv.feature.login.LoginScreen

@Composable
fun AnimatedContentScope.LoginDestination(
    backStackEntry: NavBackStackEntry,
    onNavigate: (String) -> Unit,
) {
    LoginScreen(onNavigate = { route -> onNavigate(route) })
}
