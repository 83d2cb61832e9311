/*
 * Supplies the home screen to the navigation host. Every nonce and the active route are captured
 * as private vals at construction, so HomeScreen only sees new values when a new instance of this
 * destination is built.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.navigation.NavBackStackEntry
import com.example.bilitv.feature.home.HomeScreen

/** 首页内容随 contentResetNonce 重建，并标记当前是否为活动路由。 */
internal class BiliTvHomeDestination(
    private val contentResetNonce: Int,
    private val refreshNonce: Int,
    private val focusRestoreNonce: Int,
    private val activeRoute: String,
    private val onNavigate: (String) -> Unit,
) : @Composable (
    AnimatedContentScope,
    NavBackStackEntry,
) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // Changing contentResetNonce discards everything remembered inside this key and creates
        // HomeScreen afresh. refreshNonce and focusRestoreNonce reach the screen as plain
        // parameters, and isActiveContent is true only when activeRoute equals the home route
        // string exactly.
        key(contentResetNonce) {
            HomeScreen(
                refreshNonce = refreshNonce,
                focusRestoreNonce = focusRestoreNonce,
                isActiveContent = activeRoute == Screen.Home.route,
                onNavigate = { route -> onNavigate(route) },
            )
        }
    }
}
