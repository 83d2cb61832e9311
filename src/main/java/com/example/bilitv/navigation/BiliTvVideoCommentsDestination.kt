/*
 * Opens the comment list for one video. The destination reads the aid and title from the back
 * stack entry and wires navigation and back actions into VideoCommentsScreen.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.bilitv.feature.detail.VideoCommentsScreen

internal class BiliTvVideoCommentsDestination(
    private val onNavigate: (String) -> Unit,
    private val navController: NavHostController,
) : @Composable (
    AnimatedContentScope,
    NavBackStackEntry,
) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Without arguments, aid becomes 0 and the title empty. onBack pops the current entry, and
        // any other destination is reached through onNavigate.
        VideoCommentsScreen(
            aid = entry.arguments?.getLong("aid") ?: 0L,
            videoTitle = entry.arguments?.getString("title").orEmpty(),
            onNavigate = onNavigate,
            onBack = { navController.popBackStack() },
        )
    }
}
