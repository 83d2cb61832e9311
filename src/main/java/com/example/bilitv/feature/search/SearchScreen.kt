/*
 * Lays out the search screen from SearchViewModel state: collected flows drive every section, and
 * user input goes back only as SearchAction dispatches. A column stacks the query field with its
 * search and clear chips, the category chips, order chips for video results, suggestions, and
 * recent queries while there are no results. Below them one lazy grid holds hot searches, the
 * result cards and a load-more row. focusRequesters is shared by the result items and the
 * append-focus step, so focus can be moved to a card by its stable id.
 */
package com.example.bilitv.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.bilitv.core.content.HotSearchItem
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.adaptiveVideoGridCells
import com.example.bilitv.core.ui.rememberManualAppendFocus
import com.example.bilitv.core.ui.requestFocusWhenAvailable
import com.example.bilitv.core.ui.tvFocusable

/** Video result orders; the empty value is the default ranking. */
private val searchOrders = listOf(
    "" to "综合排序",
    "click" to "最多播放",
    "pubdate" to "最新发布",
    "dm" to "最多弹幕",
    "stow" to "最多收藏",
)

/**
 * Search screen: the input with its suggestions, the category and order chips, local history, hot
 * searches and the paged result grid. Result clicks hand their route to onNavigate.
 */
@Composable
fun SearchScreen(
    viewModel: SearchViewModel = hiltViewModel(),
    onNavigate: (String) -> Unit = {},
) {
    // Kept as a State rather than read once, because it is handed on to item builders that read it
    // themselves.
    val uiState = viewModel.uiState.collectAsState()
    val hotSearches = viewModel.hotSearches.collectAsState()
    val hotLoading = viewModel.hotSearchesLoading.collectAsState()
    // The snapshot this composition reads; the lambdas and conditions below compare against it.
    val state = uiState.value
    // Names this screen for the append-focus helper and the result items.
    val focusRoute = "search"
    val gridState = rememberLazyGridState()
    // A state map keyed by result stableId, shared with the result item builder and read when
    // focus must move to a card.
    val focusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    val inputFocus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Result ids in order, handed to both the append-focus helper and the load-more item.
    val appendKeys = state.results.map { it.stableId }
    // After a manual load-more, focus moves to the first appended card once it is composed.
    val appendFocus = rememberManualAppendFocus(focusRoute, appendKeys, state.loadingMore) { key, index ->
        gridState.scrollToItem(index)
        // Waiting one frame lets the grid compose the items it scrolled to before focus is
        // requested.
        withFrameNanos { }
        focusRequesters.requestFocusWhenAvailable(key)
    }

    // Keyed on Unit, so the keyboard opens once on entering the screen and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        openKeyboard(inputFocus, keyboardController)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The field is controlled: each edit is dispatched, and the text shown is state.query,
            // so the view model holds the only copy of the query.
            BasicTextField(
                value = state.query,
                onValueChange = { viewModel.dispatch(SearchAction.QueryChanged(it)) },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(inputFocus)
                    .clip(RoundedCornerShape(8.dp))
                    .background(BiliColors.cardRaised)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                singleLine = true,
                textStyle = TextStyle(color = BiliColors.textPrimary, fontSize = 16.sp),
                cursorBrush = SolidColor(BiliColors.accentPink),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { viewModel.dispatch(SearchAction.Submit) }),
                decorationBox = { field ->
                    if (state.query.isEmpty()) {
                        // The placeholder is drawn only while the query is empty and sits under
                        // the inner field.
                        Text("搜索视频、番剧、UP 主或直播间", color = BiliColors.textTertiary, fontSize = 16.sp)
                    }
                    field()
                },
            )
            // Sends the same Submit as the keyboard's search action.
            SearchOrderChip(label = "搜索", selected = false, onClick = { viewModel.dispatch(SearchAction.Submit) })
            SearchOrderChip(label = "清空", selected = false, onClick = { viewModel.dispatch(SearchAction.Clear) })
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Categories come from SearchCategory.entries in declaration order; each item builder
            // gets uiState to read the current selection.
            items(SearchCategory.entries.size) { index ->
                CategoryItemContent(SearchCategory.entries, viewModel, uiState)(this, index)
            }
        }
        // Order chips apply only to video results, so they are hidden for the other categories.
        if (state.category == SearchCategory.VIDEO) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(searchOrders.size) { index ->
                    val (order, label) = searchOrders[index]
                    SearchOrderChip(
                        label = label,
                        selected = state.order == order,
                        onClick = { viewModel.dispatch(SearchAction.OrderChanged(order)) },
                    )
                }
            }
        }
        // Capped at 240dp, so a long suggestion list scrolls instead of pushing the grid off
        // screen.
        if (state.suggestions.isNotEmpty()) {
            LazyColumn(
                modifier = Modifier.heightIn(max = 240.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                items(state.suggestions.size) { index ->
                    SuggestionItemContent(state.suggestions, viewModel)(this, index)
                }
            }
        }
        // History shows only while there are no results and at least one recent query.
        if (state.results.isEmpty() && state.recentQueries.isNotEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("搜索历史", color = BiliColors.textSecondary, fontSize = 14.sp)
                SearchOrderChip(label = "清除历史", selected = false, onClick = { viewModel.dispatch(SearchAction.ClearHistory) })
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each history item is built by searchKeywordItemContent from the list and the
                // view model.
                items(state.recentQueries.size, itemContent = searchKeywordItemContent(state.recentQueries, viewModel))
            }
        }
        // Precedence: loading wins over everything, and an error shows only when there are no
        // results. With results present and an error set, no status line appears unless loading.
        val status = when {
            state.loading -> "搜索中…"
            state.error != null && state.results.isEmpty() -> state.error
            state.isEmpty -> "没有找到相关结果"
            else -> null
        }
        if (status != null) {
            Text(status, color = if (state.error != null) BiliColors.accentPink else BiliColors.textSecondary, fontSize = 14.sp)
        }
        // The grid takes all remaining height through weight, so it is the only part that grows.
        LazyVerticalGrid(
            columns = adaptiveVideoGridCells(),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = gridState,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Hot searches take a full row at the top only while there are no results and no
            // search is running.
            if (state.results.isEmpty() && !state.loading) {
                item(key = "hot-searches", span = { GridItemSpan(maxLineSpan) }) {
                    HotSearchesItem(viewModel, hotSearches, hotLoading)
                }
            }
            // Keys are stableIds, so cards keep identity and focus when pages are appended. A lazy
            // grid requires unique keys, so a repeated stableId makes it fail.
            items(
                count = state.results.size,
                key = { state.results[it].stableId },
                itemContent = searchResultGridItemContent(state.results, focusRoute, gridState, onNavigate, focusRequesters),
            )
            // The row stays while more pages exist, while a page is loading, or after an append
            // failed. A failed append is told apart by the prefix of the error text, so the row
            // remains in that case too.
            if (state.hasMore || state.loadingMore || state.error?.startsWith("追加加载失败") == true) {
                item(key = "load-more", span = { GridItemSpan(maxLineSpan) }) {
                    LoadMoreItem(uiState, appendFocus, appendKeys, viewModel)
                }
            }
        }
    }
}

/** A selectable chip, used for categories, orders and the screen's commands. */
@Composable
internal fun SearchOrderChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Remembered per chip, so focus and press state survive recomposition.
    val source = remember { MutableInteractionSource() }
    // Selection changes the background, the text colour and the weight together.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) BiliColors.cardFocused else BiliColors.cardRaised)
            .tvFocusable(interactionSource = source, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = if (selected) BiliColors.accentPink else BiliColors.textSecondary,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

/** A history keyword: confirming it searches again, the cross deletes it from the history. */
@Composable
internal fun SearchKeywordChip(text: String, onClick: () -> Unit, onDelete: () -> Unit) {
    // Separate sources let the keyword and the delete cross be focused and clicked on their own.
    val keywordSource = remember { MutableInteractionSource() }
    val deleteSource = remember { MutableInteractionSource() }
    // Clip and background sit on the row, so both parts look like one chip.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(BiliColors.cardRaised),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier
                .tvFocusable(interactionSource = keywordSource, onClick = onClick)
                .padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            color = BiliColors.textSecondary,
            fontSize = 14.sp,
        )
        Text(
            text = "×",
            modifier = Modifier
                .tvFocusable(interactionSource = deleteSource, onClick = onDelete)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            color = BiliColors.textTertiary,
            fontSize = 14.sp,
        )
    }
}

/** Hot searches with a refresh chip; picking one searches its keyword. */
@Composable
internal fun HotSearchCard(
    items: List<HotSearchItem>,
    loading: Boolean,
    onRefresh: () -> Unit,
    onPick: (String) -> Unit,
) {
    // A full-width card; the caller places it in a grid item spanning the whole line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(BiliColors.card)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("热门搜索", color = BiliColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Only the label changes while loading; the chip stays clickable, so onRefresh can be
            // called again mid-load.
            SearchOrderChip(label = if (loading) "加载中…" else "刷新", selected = false, onClick = onRefresh)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Labels are numbered from 1, so index 0 shows "1. " before the name. A blank showName
            // falls back to the keyword, and a pick always passes the keyword.
            items(items.size) { index ->
                val item = items[index]
                SearchOrderChip(
                    label = "${index + 1}. ${item.showName.ifBlank { item.keyword }}",
                    selected = false,
                    onClick = { onPick(item.keyword) },
                )
            }
        }
    }
}
