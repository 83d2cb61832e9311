/*
 * Renders a category browser driven by CategoryViewModel state: a category list, a tab list, a
 * filter area and a video grid. CategoryScreen collects the state, enters the screen for the given
 * tid, and passes everything to CategoryBoxContent. Focusable elements register FocusRequesters in
 * one shared string-keyed map, so any code can request focus by an id such as "item:<key>" or
 * "category:<id>". After loading finishes, saved FocusMemoryStore data for the route decides which
 * section gets its scroll and focus back. CategoryFilterRow restores its own horizontal scroll
 * when that memory points into its field.
 */
package com.example.bilitv.feature.category

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.bilitv.core.model.PgcFilterChoice
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.FocusMemoryStore
import com.example.bilitv.core.ui.rememberManualAppendFocus
import com.example.bilitv.core.ui.requestFocusWhenAvailable
import com.example.bilitv.core.ui.restoreFocusScroll
import com.example.bilitv.core.ui.tvFocusable
import kotlinx.coroutines.flow.first

/**
 * Entry composable. A positive tid selects the initial category. Each positive change of
 * refreshNonce triggers one refresh. onVideoClick is handed on as the navigation callback.
 */
@Composable
fun CategoryScreen(
    tid: Int = 0,
    viewModel: CategoryViewModel = hiltViewModel(),
    refreshNonce: Int = 0,
    onVideoClick: (String) -> Unit = {},
) {
    // The State holder is kept as well as the delegated value, because CategoryBoxContent takes
    // the State object itself.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    // Key under which focus memory is looked up; for example, tid 5 gives "category:5".
    val route = "category:$tid"
    val leftState = rememberLazyListState()
    val rightState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    val filterState = rememberScrollState()
    val itemRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    // Built from category, tab and filter options, so it changes whenever any of them change.
    // Memory saved for an earlier combination then fails the grid-section check below.
    val gridRouteId = "item-grid:${uiState.selectedCategory}:${uiState.selectedPgcTab}:${uiState.filterOptions}"
    // Card keys in the same order as uiState.items, so a key's position is its grid index.
    val itemKeys = uiState.items.map { categoryCardKey(it) }

    // Scrolls the grid to an appended item, waits one frame, then focuses it once it is registered.
    val focusController = rememberManualAppendFocus(
        gridRouteId,
        itemKeys,
        uiState.loadingMore,
        remember<suspend (String, Int) -> Unit>(gridState) {
            { key, index ->
                gridState.scrollToItem(index)
                // Letting one frame pass after the scroll lets the target item compose and
                // register its requester before focus is asked for.
                withFrameNanos { }
                itemRequesters.requestFocusWhenAvailable("item:$key")
            }
        },
    )
    // Keyed by tid, so a new tid resets this to false and blocks focus restoring until Enter has
    // been dispatched again.
    var initialized by remember(tid) { mutableStateOf(false) }
    LaunchedEffect(tid) {
        // With tid 0 no initial category is pushed, and Enter uses whatever the view model already
        // holds.
        if (tid > 0) viewModel.setInitialTid(tid)
        viewModel.dispatch(CategoryAction.Enter)
        initialized = true
    }
    LaunchedEffect(refreshNonce) {
        // The nonce starts at 0, so the first composition does not refresh; each later change to a
        // positive value dispatches exactly one Refresh.
        if (refreshNonce > 0) viewModel.dispatch(CategoryAction.Refresh)
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // CategoryBoxContent returns a function of the BoxWithConstraints scope, which is invoked
        // with this scope.
        CategoryBoxContent(
            viewModel = viewModel,
            uiState = uiStateHolder,
            tabList = rightState,
            focusRoute = route,
            requesters = itemRequesters,
            categoryList = leftState,
            grid = gridState,
            onNavigate = onVideoClick,
            gridSection = gridRouteId,
            appendFocus = focusController,
            appendKeys = itemKeys,
        )(this)
    }

    // Restarts whenever the list generation, selection or loading flag changes, cancelling any
    // restore that is still waiting.
    LaunchedEffect(initialized, uiState.listGeneration, uiState.selectedCategory, uiState.selectedPgcTab, uiState.loading) {
        // Nothing is restored before Enter ran or while a load is in progress, since the lists may
        // still be stale.
        if (!initialized || uiState.loading) return@LaunchedEffect
        val memory = FocusMemoryStore.get(route) ?: return@LaunchedEffect
        // Sections are tried in order and the first that matches returns. Each one picks an exact
        // id match, otherwise the saved index clamped to the list, otherwise 0.
        if (memory.sectionId == "pgc-tabs" && uiState.pgcTabs.isNotEmpty()) {
            val exact = uiState.pgcTabs.indexOfFirst { it.name == memory.itemId }
            // Example: with no name match, a saved index of 9 and 4 tabs, the tab at index 3 is
            // used.
            val match = if (exact >= 0) exact else memory.index?.coerceIn(0, uiState.pgcTabs.lastIndex) ?: 0
            rightState.restoreFocusScroll(memory.scrollAnchorIndex, memory.scrollAnchorOffsetPx, match, uiState.pgcTabs[match].name)
            itemRequesters.requestFocusWhenAvailable("tab:${uiState.pgcTabs[match].name}")
            return@LaunchedEffect
        }
        if (memory.sectionId == "category-list" && uiState.categories.isNotEmpty()) {
            val exact = uiState.categories.indexOfFirst { it.id == memory.itemId }
            val match = if (exact >= 0) exact else memory.index?.coerceIn(0, uiState.categories.lastIndex) ?: 0
            leftState.restoreFocusScroll(memory.scrollAnchorIndex, memory.scrollAnchorOffsetPx, match, uiState.categories[match].id)
            itemRequesters.requestFocusWhenAvailable("category:${uiState.categories[match].id}")
            return@LaunchedEffect
        }
        // Only applies if the memory was saved for the same category, tab and filter combination.
        if (memory.sectionId == gridRouteId && uiState.items.isNotEmpty()) {
            val exact = uiState.items.indexOfFirst { categoryCardKey(it) == memory.itemId }
            val match = if (exact >= 0) exact else memory.index?.coerceIn(0, uiState.items.lastIndex) ?: 0
            val matchedId = categoryCardKey(uiState.items[match])
            // Wait until the grid has laid out the current items before restoring its scroll.
            snapshotFlow { gridState.layoutInfo.totalItemsCount }.first { it >= uiState.items.size }
            gridState.restoreFocusScroll(memory.scrollAnchorIndex, memory.scrollAnchorOffsetPx, match, matchedId)
            // Focus is requested only after a visible grid item has this exact key, so the
            // requester has been registered.
            snapshotFlow { gridState.layoutInfo.visibleItemsInfo.any { it.key == matchedId } }.first { it }
            itemRequesters.requestFocusWhenAvailable("item:$matchedId")
            return@LaunchedEffect
        }
        // Filter memory is honoured only while the FILTER tab is shown. Its offset is used as an
        // absolute vertical scroll position, clamped to the current maximum.
        if (memory.sectionId == "filter:${uiState.selectedCategory}" && uiState.selectedPgcTab == PgcTab.FILTER) {
            filterState.scrollTo(memory.scrollAnchorOffsetPx.coerceIn(0, filterState.maxValue))
            // The saved itemId is already a full requester id, such as "filter:<field>:<value>".
            memory.itemId?.let { itemRequesters.requestFocusWhenAvailable(it) }
        }
    }
}

/**
 * Keeps the requester in the shared map while this composable is in composition.
 */
@Composable
internal fun RegisterCategoryRequester(
    id: String,
    requester: FocusRequester,
    requesters: MutableMap<String, FocusRequester>,
) {
    DisposableEffect(id, requester) {
        requesters[id] = requester
        onDispose {
            // Removes the entry only if it still points to this requester, so a newer registration
            // under the same id survives the old one's disposal.
            if (requesters[id] == requester) requesters.remove(id)
        }
    }
}

@Composable
internal fun CategoryChoice(
    label: String,
    selected: Boolean,
    id: String,
    requesters: MutableMap<String, FocusRequester>,
    onFocused: () -> Unit = {},
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Requester and interaction source are recreated when id changes, which also re-registers the
    // requester under the new id.
    val requester = remember(id) { FocusRequester() }
    val interactions = remember(id) { MutableInteractionSource() }
    RegisterCategoryRequester(id, requester, requesters)
    // The selected state changes color, weight and background. onFocused fires on every focus
    // gain, before tvFocusable handles clicks.
    Text(
        text = label,
        color = if (selected) BiliColors.accentPink else BiliColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = modifier
            .background(if (selected) BiliColors.cardRaised else BiliColors.surfaceDeep)
            .focusRequester(requester)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .tvFocusable(interactions, onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

/**
 * One horizontal row of filter choices for a single field. Each choice's requester id has the form
 * "filter:<field>:<value>".
 */
@Composable
internal fun CategoryFilterRow(
    title: String,
    choices: List<PgcFilterChoice>,
    selectedValue: String,
    field: String,
    focusRoute: String,
    categoryId: String,
    filterScroll: Int,
    requesters: MutableMap<String, FocusRequester>,
    onSelect: (String) -> Unit,
) {
    val list = rememberLazyListState()
    // Runs again when the route, category, field or choice list changes. It only restores scroll;
    // focus itself is requested by CategoryScreen.
    LaunchedEffect(focusRoute, categoryId, field, choices) {
        val memory = FocusMemoryStore.get(focusRoute) ?: return@LaunchedEffect
        if (memory.sectionId != "filter:$categoryId") return@LaunchedEffect
        val itemId = memory.itemId ?: return@LaunchedEffect
        // Memory belonging to another field's row is ignored, so only one row scrolls.
        if (!itemId.startsWith("filter:$field:")) return@LaunchedEffect
        // A value that is no longer among the choices gives -1 and stops the restore.
        val index = choices.indexOfFirst { "filter:$field:${it.value}" == memory.itemId }
        if (index < 0) return@LaunchedEffect
        // Wait until the row has laid out every choice before restoring its scroll.
        snapshotFlow { list.layoutInfo.totalItemsCount }.first { it >= choices.size }
        // With no saved anchor, the row only scrolls so that the remembered choice is shown.
        list.restoreFocusScroll(null, 0, index, choices[index].value)
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.width(64.dp), color = BiliColors.textTertiary, fontSize = 12.sp)
        LazyRow(
            Modifier.weight(1f),
            list,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Items are keyed by choice value, so values must be unique within a row, or the lazy
            // list rejects the duplicate key.
            items(choices.size, key = { choices[it].value }) { index ->
                FilterChoiceItem(choices, field, selectedValue, requesters, focusRoute, categoryId, filterScroll, onSelect)(this, index)
            }
        }
    }
}
