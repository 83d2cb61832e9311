/*
 * Opens the reply thread of one comment. The destination reads the video aid, root comment id and
 * title from the back stack entry, and passes the screen a back action that pops the navigation
 * stack.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.bilitv.feature.detail.CommentRepliesScreen

internal class BiliTvCommentRepliesDestination(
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
        // Absent arguments give 0 for both ids and an empty title. onBack pops only the current
        // entry, returning to the one below it, while other moves go through onNavigate.
        CommentRepliesScreen(
            aid = entry.arguments?.getLong("aid") ?: 0L,
            rootId = entry.arguments?.getLong("rootId") ?: 0L,
            videoTitle = entry.arguments?.getString("title").orEmpty(),
            onNavigate = onNavigate,
            onBack = { navController.popBackStack() },
        )
    }
}
