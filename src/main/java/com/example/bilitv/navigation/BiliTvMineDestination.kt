/*
 * Provides the personal center screen to the navigation host. It reads which list to show from the
 * back stack entry and forwards item clicks to onNavigate as route strings.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.navigation.NavBackStackEntry
import com.example.bilitv.feature.mine.MineScreen

/** 个人中心内容随 contentResetNonce 重建，未指定类型时显示历史记录。 */
internal class BiliTvMineDestination(
    private val contentResetNonce: Int,
    private val refreshNonce: Int,
    private val onNavigate: (String) -> Unit,
) : @Composable (
    AnimatedContentScope,
    NavBackStackEntry,
) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The history default applies only when the bundle or the value is null. An empty string
        // in the arguments is passed through unchanged.
        val type = backStackEntry.arguments?.getString("type") ?: "history"
        // A new contentResetNonce drops MineScreen's remembered state and composes it again, while
        // refreshNonce reaches the screen as a parameter.
        key(contentResetNonce) {
            MineScreen(
                type = type,
                refreshNonce = refreshNonce,
                onVideoClick = { route -> onNavigate(route) },
            )
        }
    }
}
