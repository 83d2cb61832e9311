package com.example.bilitv.feature.category

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.VideoGridCard
import com.example.bilitv.core.ui.forceVideoDetailRoute
import com.example.bilitv.core.ui.videoCardDetailRoute

/**
 * Renders the grid card at index with its focus requester, focus handler, click and immersive
 * action. The index must be within items.
 */
class CategoryGridItemContent(
    private val items: List<VideoCard>,
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val focusRoute: String?,
    private val gridSection: String,
    private val grid: LazyGridState,
    private val onNavigate: (String) -> Unit,
) {
    @Composable
            operator fun invoke(scope: LazyGridItemScope, index: Int) {
                val item = items[index]
                val key = categoryCardKey(item)
                // Keyed by card key, so a slot that shows a different card gets a fresh requester.
                val requester = remember(key) { FocusRequester() }
                // The "item:" prefix keeps card entries apart from other key kinds in the map.
                RegisterCategoryRequester("item:$key", requester, requesters)
                VideoGridCard(
                    title = item.title,
                    ownerName = item.ownerName,
                    coverUrl = item.coverUrl,
                    viewCount = item.viewCount,
                    onClick = remember(item, onNavigate) {
                        // Reused across recompositions until the item or navigator changes.
                        CategoryCardClick(item, onNavigate)
                    },
                    modifier = Modifier
                        .focusRequester(requester)
                        .onFocusChanged(
                            remember(focusRoute, gridSection, key, index, grid) {
                                CategoryFocusChanged(
                                    focusRoute,
                                    gridSection,
                                    key,
                                    index,
                                    grid
                                )
                            },
                        ),
                    publishedAtEpochSeconds = item.publishedAtEpochSeconds,
                    duration = item.duration,
                    onImmersiveClick = item.videoCardDetailRoute()?.forceVideoDetailRoute()
                        .let { detailRoute ->
                            if (detailRoute == null) {
                                // Cards without a detail route get no immersive click handler.
                                null
                            } else {
                                remember(onNavigate, detailRoute) {
                                    // Reused while the navigator and the forced detail route stay
                                    // the same.
                                    CategoryDetailNavigation(onNavigate, detailRoute)
                                }
                            }
                        },
                )
            }
}
