/*
 * Draws the category screen's content: an optional tab row, a fixed-width category sidebar beside
 * a video grid with status lines, and a filter panel laid over everything while the state says it
 * is open. Every visible value is read from the one CategoryUiState held in uiState, and every
 * click goes back as a CategoryAction through viewModel.dispatch, so the panel only edits a draft
 * until apply is dispatched. Focus is shared through the requesters map, keyed by string ids that
 * the tab, sidebar, card, filter-row and choice items receive along with focusRoute. The grid ends
 * with a full-width footer item that receives appendFocus and appendKeys.
 */
package com.example.bilitv.feature.category

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.model.PgcFilterChoice
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.ManualAppendFocus
import com.example.bilitv.core.ui.adaptiveVideoGridCells
import kotlin.ranges.coerceIn

/**
 * Holds everything the content needs as constructor fields, so the caller builds it once and then
 * invokes it as a composable inside a BoxWithConstraints, whose scope supplies the width used to
 * size the filter panel.
 */
internal class CategoryBoxContent(
    private val viewModel: CategoryViewModel,
    private val uiState: State<CategoryUiState>,
    private val tabList: LazyListState,
    private val focusRoute: String,
    private val requesters: SnapshotStateMap<String, FocusRequester>,
    private val categoryList: LazyListState,
    private val grid: LazyGridState,
    private val onNavigate: (String) -> Unit,
    private val gridSection: String,
    private val appendFocus: ManualAppendFocus,
    private val appendKeys: List<String>,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The delegate reads uiState.value on each access, so later reads through state and
        // through uiState.value see the same snapshot value.
        val state by uiState
        Column(Modifier.fillMaxSize()) {
            // With no tabs the row is left out entirely and the sidebar and grid take the full
            // height.
            if (state.pgcTabs.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(BiliColors.surfaceDeep)
                        .padding(8.dp),
                    state = tabList,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(
                        count = state.pgcTabs.size,
                        key = { index -> state.pgcTabs[index].name },
                    ) { index ->
                        CategoryTabItemContent(state.pgcTabs, requesters, focusRoute, tabList, viewModel, uiState)(this, index)
                    }
                }
            }
            // weight(1f) gives this row whatever height the tab row leaves.
            Row(Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(
                    modifier = Modifier
                        .width(104.dp)
                        .fillMaxHeight()
                        .background(BiliColors.surfaceDeep)
                        .padding(6.dp),
                    state = categoryList,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Sidebar items are keyed by category id, so focus and scroll follow a
                    // category even if the list is reordered.
                    items(
                        count = state.categories.size,
                        key = { index -> state.categories[index].id },
                    ) { index ->
                        CategoryListItemContent(state.categories, requesters, focusRoute, categoryList, viewModel, uiState)(this, index)
                    }
                }
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // The applied summary line appears only when there is non-blank text to show.
                    if (uiState.value.appliedSummary.isNotBlank()) {
                        Text(
                            text = "当前内容：${uiState.value.appliedSummary}",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                            color = BiliColors.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    // Pending conditions show only while a query runs or after it failed: with
                    // loading true the text uses the querying label, with loading false and an
                    // error it uses the not-applied label, and with neither the line is hidden.
                    if (uiState.value.pendingSummary != null && (uiState.value.loading || uiState.value.error != null)) {
                        Text(
                            text = "${if (uiState.value.loading) "正在查询" else "未应用条件"}：${uiState.value.pendingSummary}",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                            color = BiliColors.accentPink,
                            fontSize = 12.sp,
                        )
                    }
                    // Shows the loaded item count and adds a suffix while loadingMore is true.
                    Text(
                        text = "已加载 ${uiState.value.items.size} 项${if (uiState.value.loadingMore) " · 正在补充" else ""}",
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = BiliColors.textSecondary,
                        fontSize = 12.sp,
                    )
                    LazyVerticalGrid(
                        columns = adaptiveVideoGridCells(),
                        modifier = Modifier.weight(1f).fillMaxWidth().padding(12.dp),
                        state = grid,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Cards are keyed through categoryCardKey, so those keys must stay unique
                        // and must differ from the footer's fixed key.
                        items(
                            count = uiState.value.items.size,
                            key = { index -> categoryCardKey(uiState.value.items[index]) },
                        ) { index ->
                            GridVideoCard(uiState.value.items, requesters, focusRoute, gridSection, grid, onNavigate)(this, index)
                        }
                        // GridItemSpan(maxLineSpan) stretches the footer across every column,
                        // whatever count adaptiveVideoGridCells yields for the current width.
                        item(
                            key = "category-footer",
                            span = { GridItemSpan(maxLineSpan) },
                        ) {
                            CategoryGridItemContent(requesters, viewModel, appendFocus, appendKeys, uiState)(this)
                        }
                    }
                }
            }
        }
        // Filter panel drawn over the content while open.
        if (uiState.value.filterPanelOpen) {
            // Composed only while the panel is open, so back closes the panel rather than leaving
            // the screen.
            BackHandler(onBack = { viewModel.dispatch(CategoryAction.CloseFilterPanel) })
            // A half-transparent black layer dims the content beneath the panel.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f)),
            )
            val catalog = uiState.value.filterCatalog
            val draft = uiState.value.filterDraft
            // Half the available width, clamped to 420–760dp: 960dp gives 480dp, 600dp gives 420dp
            // and 1920dp gives 760dp.
            val panelWidth = (scope.maxWidth * 0.5f).coerceIn(420.dp, 760.dp)
            // Remembered inside the open branch, so each opening gets a new requester after the
            // branch leaves composition on close.
            val panelFocus = remember { FocusRequester() }
            val panelScroll = rememberScrollState()
            // The open key is always true inside this branch. Focus is pulled into the panel once
            // its rows (or the error and its retry) are shown: a retry focused while loading would
            // vanish with the loading text and drop focus onto the sidebar, which then keeps it.
            // Closing removes the branch, and the next opening starts the effect again.
            val panelReady = catalog != null || uiState.value.error != null
            // If panelReady turns false again, the restarted effect does nothing and focus stays
            // put until readiness returns.
            LaunchedEffect(uiState.value.filterPanelOpen, panelReady) {
                if (panelReady) focusPanelWhenOpen(uiState, panelFocus)
            }
            // Closing (apply, cancel or back) hands focus back to the filter tab that opened it; when
            // the whole screen leaves, the tab is gone too and the failed request is ignored.
            DisposableEffect(Unit) { onDispose { runCatching { requesters["tab:${PgcTab.FILTER.name}"]?.requestFocus() } } }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // focusRequester lets the effect above pull focus into the panel, and focusGroup
                // keeps directional movement grouped within its children.
                Column(
                    modifier = Modifier
                        .width(panelWidth)
                        .fillMaxHeight(0.92f)
                        .background(BiliColors.surfaceDeep, RoundedCornerShape(10.dp))
                        .focusRequester(panelFocus)
                        .focusGroup(),
                ) {
                    Text(
                        text = "筛选条件（编辑草稿，应用后生效）",
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                        color = BiliColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Rows need both the catalog and a draft; a catalog without a draft falls to
                    // the loading-or-error branch below.
                    if (catalog != null && draft != null) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .verticalScroll(panelScroll)
                                .padding(horizontal = 8.dp),
                        ) {
                            // Order values are turned into strings for the shared row type and
                            // parsed back on click; a value that is not a number dispatches
                            // nothing. filterScroll reads the scroll position during composition,
                            // so these rows recompose as the panel scrolls.
                            CategoryFilterRow(
                                title = "排序",
                                choices = catalog.orders.map { PgcFilterChoice(it.value.toString(), it.label) },
                                selectedValue = draft.order.toString(),
                                field = "order",
                                focusRoute = focusRoute,
                                categoryId = state.selectedCategory.orEmpty(),
                                filterScroll = panelScroll.value,
                                requesters = requesters,
                            ) { viewModel.dispatch(CategoryAction.FilterOrderSelected(it.toIntOrNull() ?: return@CategoryFilterRow)) }
                            // Directions come from whichever order the draft currently holds; if
                            // no order matches, the row is built with no choices.
                            val directions = catalog.orders.firstOrNull { it.value == draft.order }?.directions
                                ?: emptyList()
                            CategoryFilterRow(
                                title = "方向",
                                choices = directions.map { PgcFilterChoice(it.toString(), if (it == 0) "降序" else "升序") },
                                selectedValue = draft.sort.toString(),
                                field = "direction",
                                focusRoute = focusRoute,
                                categoryId = state.selectedCategory.orEmpty(),
                                filterScroll = panelScroll.value,
                                requesters = requesters,
                            ) { viewModel.dispatch(CategoryAction.FilterDirectionSelected(it.toIntOrNull() ?: return@CategoryFilterRow)) }
                            // One row per catalog dimension, with its selection looked up in the
                            // draft by the dimension's field name.
                            catalog.filters.forEach { dimension ->
                                CategoryFilterRow(
                                    title = dimension.label,
                                    choices = dimension.choices,
                                    selectedValue = draft.values[dimension.field].orEmpty(),
                                    field = dimension.field,
                                    focusRoute = focusRoute,
                                    categoryId = state.selectedCategory.orEmpty(),
                                    filterScroll = panelScroll.value,
                                    requesters = requesters,
                                ) { viewModel.dispatch(CategoryAction.FilterSelected(dimension.field, it)) }
                            }
                            // Dispatches ResetFilterDraft; anything else that changes lives in the
                            // view model.
                            CategoryChoice(
                                "重置草稿",
                                false,
                                "filter-draft-reset",
                                requesters,
                                onClick = { viewModel.dispatch(CategoryAction.ResetFilterDraft) },
                                modifier = Modifier.padding(8.dp),
                            )
                        }
                    } else {
                        Column(
                            modifier = Modifier.fillMaxWidth().weight(1f).padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The let block yields Unit, never null, so the loading text is shown
                            // only when there is no error.
                            uiState.value.error?.let { error ->
                                Text(error, color = BiliColors.brandRed, fontSize = 13.sp)
                            } ?: Text("正在加载筛选目录…", color = BiliColors.textSecondary, fontSize = 13.sp)
                            // Retry dispatches the same action as opening the panel.
                            CategoryChoice(
                                "重试",
                                false,
                                "filter-panel-retry",
                                requesters,
                                onClick = { viewModel.dispatch(CategoryAction.OpenFilterPanel) },
                            )
                        }
                    }
                    // The button row sits outside the scrolling column, so apply and cancel stay
                    // reachable however far the rows are scrolled.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(BiliColors.surfaceDeep)
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Applying is the only action here that moves the draft into the query.
                        CategoryChoice(
                            "应用并查看",
                            true,
                            "filter-apply",
                            requesters,
                            onClick = { viewModel.dispatch(CategoryAction.ApplyFilterDraft) },
                        )
                        // Cancel dispatches the same action as the back handler.
                        CategoryChoice(
                            "取消",
                            false,
                            "filter-cancel",
                            requesters,
                            onClick = { viewModel.dispatch(CategoryAction.CloseFilterPanel) },
                        )
                    }
                }
            }
        }
    }
}
