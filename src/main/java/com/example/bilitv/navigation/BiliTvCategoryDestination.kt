/*
 * Renders the category screen as a navigation destination. The class acts as a composable function
 * of the animation scope and back stack entry. It reads the category id from the entry's arguments
 * and hands it, the two nonces and the navigation callback to CategoryScreen.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.navigation.NavBackStackEntry
import com.example.bilitv.feature.category.CategoryScreen

internal class BiliTvCategoryDestination(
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
        // Without an arguments bundle tid falls back to 0, and Bundle.getInt also returns 0 for an
        // absent key.
        val tid = backStackEntry.arguments?.getInt("tid") ?: 0
        // A new contentResetNonce makes key drop all state remembered under it and rebuild
        // CategoryScreen, while refreshNonce only arrives as a parameter.
        key(contentResetNonce) {
            CategoryScreen(
                tid = tid,
                refreshNonce = refreshNonce,
                onVideoClick = { route -> onNavigate(route) },
            )
        }
    }
}
