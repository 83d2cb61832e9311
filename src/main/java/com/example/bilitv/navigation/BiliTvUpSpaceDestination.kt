/*
 * Opens a creator's space page. It passes the owner mid and the profile fields carried in the back
 * stack entry's arguments to UpSpaceScreen, together with a back action that pops one entry off
 * the navigation stack.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.bilitv.feature.dynamic.UpSpaceScreen

/** UP 空间页读取导航参数并通过返回栈关闭。 */
internal class BiliTvUpSpaceDestination(
    private val onNavigate: (String) -> Unit,
    private val navController: NavHostController,
) : @Composable (
    AnimatedContentScope,
    NavBackStackEntry,
) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Text fields fall back to empty strings and mid to 0, while fans and videos fall back to
        // -1. That fallback applies only when the whole bundle is null, since Bundle.getLong
        // returns 0 for an absent key. A count of 0 from the arguments and a missing bundle
        // therefore reach the screen as different values.
        UpSpaceScreen(
            ownerMid = backStackEntry.arguments?.getLong("mid") ?: 0L,
            uname = backStackEntry.arguments?.getString("name").orEmpty(),
            face = backStackEntry.arguments?.getString("face").orEmpty(),
            signature = backStackEntry.arguments?.getString(
                "description",
            ).orEmpty(),
            fans = backStackEntry.arguments?.getLong("fans") ?: -1L,
            videoCount = backStackEntry.arguments?.getLong("videos") ?: -1L,
            onNavigate = onNavigate,
            onBack = { navController.popBackStack() },
        )
    }
}
