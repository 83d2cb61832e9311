package com.example.bilitv.feature.category

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.ManualAppendFocus

/**
 * Footer cell of the category grid: shows load progress, an error with retry, a load-more button
 * or an end message.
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
                // Order matters: loadingMore wins over loading and error, and an error hides
                // load-more, so only one footer shows.
                when {
                    state.value.loadingMore -> {
                        // Keeps the "more" focus route of the load-more button, so focus stays on
                        // the same target while the next page loads; selecting does nothing.
                        CategoryChoice(
                            label = "正在加载更多…",
                            selected = false,
                            focusRoute = "more",
                            requesters = requesters,
                            onFocused = null,
                            onSelect = {}
                        )
                    }
                    state.value.loading -> Text("加载中…", color = BiliColors.accentPink)
                    state.value.error != null -> {
                        // State.value is read again here, so there is no smart cast; orEmpty gives
                        // a non-null string.
                        Text(state.value.error.orEmpty(), color = BiliColors.brandRed, fontSize = 13.sp)
                        CategoryChoice(
                            label = "按确认重试",
                            selected = false,
                            focusRoute = "retry",
                            requesters = requesters,
                            onFocused = null,
                            onSelect = { viewModel.dispatch(CategoryAction.Retry) }
                        )
                    }
                    state.value.hasMore -> {
                        CategoryChoice(
                            label = "加载更多",
                            selected = false,
                            focusRoute = "more",
                            requesters = requesters,
                            onFocused = null,
                            onSelect = {
                                appendFocus.request(appendKeys)
                                viewModel.dispatch(CategoryAction.LoadMore)
                            }
                        )
                    }
                    state.value.items.isEmpty() -> Text("暂无内容", color = BiliColors.textTertiary)
                    else -> Text("已显示全部内容", color = BiliColors.textTertiary, fontSize = 12.sp)
                }
            }
    }
}
