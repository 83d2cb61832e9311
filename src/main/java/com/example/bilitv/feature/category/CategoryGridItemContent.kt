/*
 * Draws two kinds of cells for the category video grid: a footer cell whose content depends on the
 * current CategoryUiState, and a video card cell looked up by index. Both share one
 * SnapshotStateMap of FocusRequesters with CategoryChoice, so footer buttons and cards can be
 * found by string id later. The footer sends retry and load-more requests to the view model. The
 * card cell gives click, long-click and focus-change handling to remembered action objects, so
 * each recomposition does not build new lambdas.
 */
package com.example.bilitv.feature.category

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.ManualAppendFocus
import com.example.bilitv.core.ui.VideoGridCard
import com.example.bilitv.core.ui.forceVideoDetailRoute
import com.example.bilitv.core.ui.videoCardDetailRoute

/**
 * Holds the UI state as a State rather than a snapshot value, so each state.value read inside
 * invoke subscribes the footer to later state changes.
 */
internal class CategoryGridItemContent(
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val viewModel: CategoryViewModel,
    private val appendFocus: ManualAppendFocus,
    private val appendKeys: List<String>,
    private val state: State<CategoryUiState>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
Column(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The branches are checked in order and the first match wins. With error set and
                // hasMore true, the retry button shows. With loading and error both set, only the
                // loading text shows.
                when {
                    state.value.loadingMore -> {
                        // Placeholder shown while appending. It uses the same id "more" as the
                        // load-more button below and has a no-op click.
                        CategoryChoice(
                            label = "正在加载更多…",
                            selected = false,
                            id = "more",
                            requesters = requesters,
                            onClick = {}
                        )
                    }
                    state.value.loading -> Text("加载中…", color = BiliColors.accentPink)
                    state.value.error != null -> {
                        // state.value is a getter, so error cannot be smart-cast to non-null here,
                        // and orEmpty satisfies the type checker.
                        Text(state.value.error.orEmpty(), color = BiliColors.brandRed, fontSize = 13.sp)
                        CategoryChoice(
                            label = "按确认重试",
                            selected = false,
                            id = "retry",
                            requesters = requesters,
                            onClick = { viewModel.dispatch(CategoryAction.Retry) }
                        )
                    }
                    state.value.hasMore -> {
                        // appendFocus.request(appendKeys) runs before the LoadMore action is
                        // dispatched.
                        CategoryChoice(
                            label = "加载更多",
                            selected = false,
                            id = "more",
                            requesters = requesters,
                            onClick = {
                                appendFocus.request(appendKeys)
                                viewModel.dispatch(CategoryAction.LoadMore)
                            }
                        )
                    }
                    // Reached only when nothing is loading, there is no error and there are no
                    // more pages. An empty list then shows the no-content text instead of the
                    // end-of-list text.
                    state.value.items.isEmpty() -> Text("暂无内容", color = BiliColors.textTertiary)
                    else -> Text("已显示全部内容", color = BiliColors.textTertiary, fontSize = 12.sp)
                }
            }
    }
}

/**
 * Renders the card at a grid index. The index must lie inside items, or items[index] throws.
 */
internal class GridVideoCard(
    private val items: List<VideoCard>,
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val focusRoute: String,
    private val gridSection: String,
    private val grid: LazyGridState,
    private val onNavigate: (String) -> Unit,
) {
    @Composable
            operator fun invoke(scope: LazyGridItemScope, index: Int) {
                val item = items[index]
                val key = categoryCardKey(item)
                // Keyed on the card key, so a card keeps the same requester across recompositions
                // and gets a new one when its key changes.
                val requester = remember(key) { FocusRequester() }
                // The "item:" prefix keeps card ids apart from the footer ids "more" and "retry".
                RegisterCategoryRequester("item:$key", requester, requesters)
                VideoGridCard(
                    title = item.title,
                    ownerName = item.ownerName,
                    coverUrl = item.coverUrl,
                    viewCount = item.viewCount,
                    onClick = remember(item, onNavigate) {
                        // Rebuilt only when the card or the navigate callback changes.
                        OpenVideoCardAction(item, onNavigate)
                    },
                    modifier = Modifier
                        .focusRequester(requester)
                        .onFocusChanged(
                            remember(focusRoute, gridSection, key, index, grid) {
                                // Rebuilt when any of route, section, key, index or grid state
                                // changes, so saved focus always records the card's current
                                // position.
                                SaveGridFocusAction(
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
                    onLongClick = item.videoCardDetailRoute()?.forceVideoDetailRoute()
                        .let { detailRoute ->
                            if (detailRoute == null) {
                                // The chain uses .let rather than ?.let, so a null detail route
                                // reaches this branch and the card gets no long-click handler.
                                null
                            } else {
                                // This remember is called only on the non-null branch, so it is
                                // tied to whether a detail route exists.
                                remember(onNavigate, detailRoute) {
                                    NavigateRouteAction(onNavigate, detailRoute)
                                }
                            }
                        },
                )
            }
}
