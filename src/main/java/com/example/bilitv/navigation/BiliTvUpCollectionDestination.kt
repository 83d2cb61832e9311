/*
 * Opens one collection inside a creator's space. The destination reads the owner mid, collection
 * kind, collection id and title from the back stack entry. It merges kind and id into an optional
 * CreatorCollectionId and gives the screen a back action that pops the navigation stack.
 */
package com.example.bilitv.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.CreatorCollectionKind
import com.example.bilitv.feature.dynamic.UpCollectionScreen

/** UP 空间合集页读取导航参数并通过返回栈关闭。 */
internal class BiliTvUpCollectionDestination(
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
        // The id is read before the screen call so the kind chain below can use it as a gate. A
        // missing bundle gives 0, which the chain treats like a non-positive id.
        val collectionId = backStackEntry.arguments?.getLong(
            "collectionId",
        ) ?: 0L
        // ownerMid is 0 without a bundle. The kind string is compared with each
        // CreatorCollectionKind name ignoring case, and the first match is kept. For example, with
        // collectionId 42 a matched kind becomes CreatorCollectionId(kind, 42), while collectionId
        // 0 or -3 leaves destinationId null. The title falls back to empty.
        UpCollectionScreen(
            ownerMid = backStackEntry.arguments?.getLong("mid") ?: 0L,
            // 类型无法识别或合集 ID 非正数时不指定合集
            destinationId = backStackEntry.arguments
                ?.getString("kind")
                ?.let { name ->
                    CreatorCollectionKind.entries.firstOrNull { kind ->
                        kind.name.equals(name, ignoreCase = true)
                    }
                }
                ?.takeIf { collectionId > 0L }
                ?.let { kind ->
                    CreatorCollectionId(
                        kind = kind,
                        id = collectionId,
                    )
                },
            title = backStackEntry.arguments?.getString("title").orEmpty(),
            onNavigate = onNavigate,
            onBack = { navController.popBackStack() },
        )
    }
}
