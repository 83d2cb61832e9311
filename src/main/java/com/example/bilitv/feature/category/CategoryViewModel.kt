/*
 * Drives a category browsing screen with ranking categories and PGC categories, where PGC
 * categories have tabs and a filter panel. UI actions arrive through dispatch and become
 * CategoryLoad requests, which load runs one at a time. Each request fetches pages, merges them
 * without duplicate cards and publishes state after every page. The view model shares
 * requestGeneration, requestJob, requestedFilters and failedRequest across its methods, and
 * isCurrent uses them to drop results from superseded requests. Filter edits go to a separate
 * draft while the panel is open and are applied only on ApplyFilterDraft. setInitialTid or Enter
 * must select a category before any load can run.
 */
package com.example.bilitv.feature.category

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.content.CategoryRepository
import com.example.bilitv.core.content.PgcFilterOptions
import com.example.bilitv.core.model.PgcFilterCatalog
import com.example.bilitv.core.model.VideoCard
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The fourth argument is the key. It is matched against setInitialTid's mapping, passed to the
 * repository as the season type and compared with a catalog's seasonType.
 */
internal val videoCategories = listOf(
    CategoryInfo("cat_bangumi", "番剧", CategorySource.PGC, 1),
    CategoryInfo("cat_guochuang", "国创", CategorySource.PGC, 4),
    CategoryInfo("cat_movie", "电影", CategorySource.PGC, 2),
    CategoryInfo("cat_tv", "电视剧", CategorySource.PGC, 5),
    CategoryInfo("cat_doc", "纪录片", CategorySource.PGC, 3),
    CategoryInfo("cat_variety", "综艺", CategorySource.PGC, 7),
)

/**
 * These ranking categories are the default list in CategoryUiState, and each key is passed to
 * getRanking. setInitialTid only picks this list when its mapped key is 0, so its key lookup never
 * matches and the first entry is selected.
 */
internal val generalCategories = listOf(
    CategoryInfo("anime", "动画", CategorySource.RANKING, 1),
    CategoryInfo("music", "音乐", CategorySource.RANKING, 3),
    CategoryInfo("dance", "舞蹈", CategorySource.RANKING, 129),
    CategoryInfo("game", "游戏", CategorySource.RANKING, 4),
    CategoryInfo("knowledge", "知识", CategorySource.RANKING, 36),
    CategoryInfo("tech", "科技", CategorySource.RANKING, 188),
    CategoryInfo("sport", "运动", CategorySource.RANKING, 234),
    CategoryInfo("car", "汽车", CategorySource.RANKING, 223),
    CategoryInfo("food", "美食", CategorySource.RANKING, 211),
    CategoryInfo("animal", "动物圈", CategorySource.RANKING, 217),
    CategoryInfo("kichiku", "鬼畜", CategorySource.RANKING, 119),
    CategoryInfo("fashion", "时尚", CategorySource.RANKING, 155),
    CategoryInfo("ent", "娱乐", CategorySource.RANKING, 5),
    CategoryInfo("cinephile", "影视", CategorySource.RANKING, 181),
    CategoryInfo("life", "生活", CategorySource.RANKING, 160),
)

/**
 * Gives the identity used to drop duplicate cards when pages are merged: season id first, then
 * bvid, then aid. For example, a card with seasonId 42 keys as "pgc:42" even if it also has a
 * bvid.
 */
fun categoryCardKey(card: VideoCard): String = when {
    card.seasonId != null -> "pgc:${card.seasonId}"
    card.bvid.isNotBlank() -> card.bvid
    else -> "aid:${card.aid}"
}

// Each dimension prefers its "-1" choice, falling back to the first one.
private fun PgcFilterCatalog.defaultOptions(order: Int? = null): PgcFilterOptions {
    // A requested order must exist in the catalog or this throws, and with no request the first
    // order is used. The sort is always that order's first direction. An empty orders list, or a
    // dimension with no choices, makes first() throw NoSuchElementException.
    val selectedOrder = order?.let { requestedOrder ->
        orders.firstOrNull { it.value == requestedOrder }
            ?: throw IllegalArgumentException("官网未提供该类别排序")
    } ?: orders.first()
    val values = filters.associate { dimension ->
        val defaultChoice = dimension.choices.firstOrNull { it.value == "-1" }
            ?: dimension.choices.first()
        dimension.field to defaultChoice.value
    }
    return PgcFilterOptions(selectedOrder.value, selectedOrder.directions.first(), values)
}

/**
 * Throws IllegalArgumentException unless the options fit this catalog exactly: the order exists,
 * sort is one of its directions, the value keys equal the set of dimension fields with none
 * missing or extra, and each value is one of its dimension's choices. load runs this before every
 * filter fetch.
 */
internal fun PgcFilterCatalog.validate(options: PgcFilterOptions) {
    val order = orders.firstOrNull { it.value == options.order }
    require(order != null && options.sort in order.directions &&
        options.values.keys == filters.map { it.field }.toSet() &&
        filters.all { dimension ->
            dimension.choices.any { it.value == options.values[dimension.field] }
        }) { "筛选条件不属于当前官网目录" }
}

/**
 * Builds a title such as "name · order (direction) · dimension：choice / …". Dimensions left at
 * "-1" or holding a value that is not among their choices are omitted, and if none remain the
 * fixed all-conditions text is used. An unknown order gives an empty label.
 */
internal fun CategoryInfo.filterSummary(
    catalog: PgcFilterCatalog,
    options: PgcFilterOptions,
): String {
    val order = catalog.orders.firstOrNull { it.value == options.order }?.label.orEmpty()
    val conditions = catalog.filters.mapNotNull { dimension ->
        options.values[dimension.field]
            ?.takeUnless { it == "-1" }
            ?.let { value -> dimension.choices.firstOrNull { it.value == value } }
            ?.let { "${dimension.label}：${it.label}" }
    }
    // A sort of 0 is shown as descending, and every other value as ascending.
    val direction = if (options.sort == 0) "降序" else "升序"
    return "$name · $order（$direction） · ${conditions.joinToString(" / ").ifBlank { "全部条件" }}"
}

/**
 * Keeps at most one live request job. Every load bumps requestGeneration, and the launched
 * coroutine checks it before each state write.
 */
@HiltViewModel
class CategoryViewModel @Inject constructor(
    private val categoryRepository: CategoryRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CategoryUiState())
    val uiState: StateFlow<CategoryUiState> = _uiState.asStateFlow()

    /**
     * Cancelled by each new load, so a newer request always supersedes the previous one.
     */
    private var requestJob: Job? = null
    private var requestGeneration: Long = 0
    /**
     * Holds the filters most recently asked for. While a request is in flight this can be ahead of
     * uiState.filterOptions.
     */
    private var requestedFilters: PgcFilterOptions? = null
    /**
     * Holds the resolved request, with its page and cursor, that last failed or was interrupted,
     * and Retry replays it. It is cleared when a new load starts or when a load finishes.
     */
    private var failedRequest: CategoryLoad? = null

    /**
     * Swaps in the category list matching the tid, resets tab, filter and list state, then selects
     * a category, which starts a load. For example, tid 13 maps to key 1, so videoCategories is
     * used and cat_bangumi opens on the RECOMMEND tab.
     */
    fun setInitialTid(tid: Int) {
        // Map the incoming tid to a video category key; unknown tids fall back to the general list.
        val initialId = when (tid) {
            11 -> 5
            13 -> 1
            23 -> 2
            37 -> 3
            71 -> 7
            else -> 0
        }
        val nextCategories = if (initialId > 0) videoCategories else generalCategories
        val selected = nextCategories.firstOrNull { it.key == initialId } ?: nextCategories.first()
        // Clearing selectedCategory makes selectCategory see a change, so it also drops any error
        // and loading-more state before it refreshes.
        _uiState.value = _uiState.value.copy(
            categories = nextCategories,
            selectedCategory = null,
            pgcTabs = if (initialId > 0) com.example.bilitv.feature.category.PgcTab.entries.toList() else emptyList(),
            selectedPgcTab = if (initialId > 0) PgcTab.RECOMMEND else null,
            filterCatalog = null,
            filterOptions = null,
            appliedSummary = "",
            pendingSummary = null,
            items = emptyList(),
            page = 0,
            nextCursor = null,
            hasMore = false,
        )
        selectCategory(selected.id)
    }

    /**
     * Serves as the single entry point for UI actions. Each branch either delegates or makes a
     * small state copy.
     */
    fun dispatch(action: CategoryAction) {
        when (action) {
            // Only the first entry, when nothing is selected yet, starts a load. Later entries
            // keep the existing list.
            CategoryAction.Enter -> if (_uiState.value.selectedCategory == null) {
                selectCategory(_uiState.value.categories.first().id)
            }

            is CategoryAction.CategorySelected -> selectCategory(action.categoryId)
            is CategoryAction.PgcTabSelected -> selectTab(action.tab)
            is CategoryAction.FilterSelected -> selectFilter(action.field, action.value)
            is CategoryAction.FilterOrderSelected -> selectOrder(action.order)
            is CategoryAction.FilterDirectionSelected -> selectDirection(action.direction)
            // With the panel open, the draft is reset to catalog defaults without loading. With it
            // closed, the defaults are applied, which loads only on the FILTER tab. Without a
            // catalog nothing happens.
            CategoryAction.ResetFilters -> {
                if (_uiState.value.filterPanelOpen) {
                    _uiState.value.filterCatalog?.let { catalog ->
                        _uiState.value = _uiState.value.copy(filterDraft = catalog.defaultOptions())
                    }
                } else {
                    _uiState.value.filterCatalog?.let { applyFilters(it.defaultOptions()) }
                }
            }

            CategoryAction.LoadMore -> loadMore()
            // Replays the recorded failed request exactly, including page, cursor and append, or
            // reloads the current selection from page one when none is recorded.
            CategoryAction.Retry -> failedRequest?.let(::load) ?: refresh()
            CategoryAction.Refresh -> refresh()
            CategoryAction.OpenFilterPanel -> openFilterPanel()
            // Closing the panel discards the draft, so applied filters stay as they were.
            CategoryAction.CloseFilterPanel -> _uiState.value = _uiState.value.copy(
                filterPanelOpen = false,
                filterDraft = null,
            )

            // Resets only the draft, and only when a catalog is held.
            CategoryAction.ResetFilterDraft -> _uiState.value.filterCatalog?.let { catalog ->
                _uiState.value = _uiState.value.copy(filterDraft = catalog.defaultOptions())
            }

            CategoryAction.ApplyFilterDraft -> applyFilterDraft()
        }
    }

    /**
     * Works only for PGC categories. The draft starts from the applied options or from catalog
     * defaults. If no catalog for this category is held, the panel opens with a possibly null
     * draft and the catalog is fetched in the background.
     */
    private fun openFilterPanel() {
        val state = _uiState.value
        val category = currentCategory() ?: return
        if (category.source != CategorySource.PGC) return
        // A catalog whose seasonType differs from this category's key is treated as missing.
        val catalog = state.filterCatalog?.takeIf { it.seasonType == category.key }
        // Applied options win over defaults, so reopening the panel shows the current filters.
        val draft = state.filterOptions ?: catalog?.defaultOptions()
        _uiState.value = state.copy(filterPanelOpen = true, filterDraft = draft)
        if (catalog == null) {
            viewModelScope.launch {
                try {
                    val loadedCatalog = categoryRepository.getPgcFilterCatalog(category.key)
                    require(loadedCatalog.seasonType == category.key) { "影视筛选目录类别不匹配" }
                    val currentState = _uiState.value
                    // The panel was closed or the category changed while the catalog loaded, so the
                    // result is dropped.
                    if (!currentState.filterPanelOpen || currentState.selectedCategory != category.id) return@launch
                    // Any draft already present is kept rather than overwritten with defaults.
                    _uiState.value = currentState.copy(
                        filterCatalog = loadedCatalog,
                        filterDraft = currentState.filterDraft ?: loadedCatalog.defaultOptions(),
                        error = null,
                    )
                } catch (cancelled: CancellationException) {
                    // Rethrowing keeps coroutine cancellation working.
                    throw cancelled
                } catch (_: Exception) {
                    val currentState = _uiState.value
                    // A failure is shown only while the panel is still open. Only the error field
                    // changes.
                    if (currentState.filterPanelOpen) {
                        _uiState.value = currentState.copy(
                            error = "筛选目录暂时无法加载，请重试",
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns with the panel left open when there is no draft or the category is not PGC. On the
     * FILTER tab it closes the panel and applies the draft.
     */
    private fun applyFilterDraft() {
        val state = _uiState.value
        val draft = state.filterDraft ?: return
        val category = currentCategory() ?: return
        if (category.source != CategorySource.PGC) return
        if (state.selectedPgcTab == com.example.bilitv.feature.category.PgcTab.FILTER) {
            filterPanelClosing()
            applyFilters(draft)
            return
        }
        requestedFilters = draft
        failedRequest = null
        // Switching the tab to FILTER in this state update, before load runs, lets the launched
        // request pass isCurrent, which compares request.tab with selectedPgcTab. The list is
        // emptied so the old tab's cards do not show under the filter title.
        _uiState.value = state.copy(
            selectedPgcTab = PgcTab.FILTER,
            filterOptions = draft,
            appliedSummary = "",
            pendingSummary = null,
            items = emptyList(),
            page = 0,
            nextCursor = null,
            hasMore = false,
            loadingMore = false,
            error = null,
            filterPanelOpen = false,
            filterDraft = null,
        )
        load(CategoryLoad(category = category, tab = PgcTab.FILTER, options = draft))
    }

    private fun filterPanelClosing() {
        _uiState.value = _uiState.value.copy(filterPanelOpen = false, filterDraft = null)
    }

    /**
     * Returns null until a category is selected, or when the selected id is not in the current
     * list.
     */
    private fun currentCategory(): CategoryInfo? =
        _uiState.value.categories.firstOrNull { it.id == _uiState.value.selectedCategory }

    /**
     * Ignores ids that are not in the current list. Switching category wipes the catalog, filters
     * and items, while re-selecting the same id keeps them and only refreshes.
     */
    private fun selectCategory(id: String) {
        val state = _uiState.value
        if (state.categories.none { it.id == id }) return
        if (state.selectedCategory != id) {
            requestedFilters = null
            failedRequest = null
            _uiState.value = state.copy(
                selectedCategory = id,
                filterCatalog = null,
                filterOptions = null,
                appliedSummary = "",
                pendingSummary = null,
                items = emptyList(),
                page = 0,
                nextCursor = null,
                hasMore = false,
                loadingMore = false,
                error = null,
            )
        }
        refresh()
    }

    /**
     * Accepts only tabs offered in state, and only for PGC categories. Picking the active tab
     * again acts as a refresh.
     */
    private fun selectTab(tab: PgcTab) {
        val state = _uiState.value
        if (tab !in state.pgcTabs) return
        val category = currentCategory()
        if (category?.source != CategorySource.PGC) return
        if (tab == state.selectedPgcTab) {
            refresh()
            return
        }
        // Applied filterOptions survive a tab switch, so returning to FILTER reuses them.
        requestedFilters = state.filterOptions
        failedRequest = null
        _uiState.value = state.copy(
            selectedPgcTab = tab,
            appliedSummary = "",
            pendingSummary = null,
            items = emptyList(),
            page = 0,
            nextCursor = null,
            hasMore = false,
            loadingMore = false,
            error = null,
        )
        refresh()
    }

    /**
     * Reloads page one of the current selection with the applied filters. Resetting
     * requestedFilters to them drops filter edits aimed at a superseded request.
     */
    private fun refresh() {
        val category = currentCategory() ?: return
        val state = _uiState.value
        val options = state.filterOptions
        requestedFilters = options
        load(
            CategoryLoad(
                category = category,
                tab = state.selectedPgcTab,
                options = options,
            ),
        )
    }

    /**
     * Edits made outside the panel build on this, so two quick changes made before the first
     * result arrives combine instead of the second replacing the first.
     */
    private fun desiredFilters(): PgcFilterOptions? = requestedFilters ?: _uiState.value.filterOptions

    /**
     * Both paths ignore unknown fields and values the catalog does not offer. In the panel only
     * the draft changes, and outside it the change is applied to the desired filters and loaded.
     */
    private fun selectFilter(field: String, value: String) {
        val state = _uiState.value
        if (state.filterPanelOpen) {
            val dimension = state.filterCatalog?.filters?.firstOrNull { it.field == field } ?: return
            if (dimension.choices.none { it.value == value }) return
            val draft = state.filterDraft ?: return
            _uiState.value = state.copy(filterDraft = draft.copy(values = draft.values + (field to value)))
            return
        }
        val dimension = state.filterCatalog?.filters?.firstOrNull { it.field == field } ?: return
        if (dimension.choices.none { it.value == value }) return
        // With no filters set yet, which needs a catalog load, the tap is ignored.
        val draft = desiredFilters() ?: return
        applyFilters(draft.copy(values = draft.values + (field to value)))
    }

    /**
     * Keeps the current sort if the new order lists it, otherwise uses the order's first
     * direction. For example, sort 1 with an order offering only [0] becomes 0.
     */
    private fun selectOrder(order: Int) {
        val state = _uiState.value
        if (state.filterPanelOpen) {
            val option = state.filterCatalog?.orders?.firstOrNull { it.value == order } ?: return
            val draft = state.filterDraft ?: return
            val nextDirection = draft.sort.takeIf { it in option.directions } ?: option.directions.first()
            _uiState.value = state.copy(filterDraft = draft.copy(order = order, sort = nextDirection))
            return
        }
        val option = state.filterCatalog?.orders?.firstOrNull { it.value == order } ?: return
        val draft = desiredFilters() ?: return
        val nextDirection = draft.sort.takeIf { it in option.directions } ?: option.directions.first()
        applyFilters(draft.copy(order = order, sort = nextDirection))
    }

    /**
     * A direction is accepted only if the draft's or desired order lists it. Outside the panel it
     * also needs the FILTER tab.
     */
    private fun selectDirection(direction: Int) {
        val state = _uiState.value
        if (state.filterPanelOpen) {
            val draft = state.filterDraft ?: return
            if (state.filterCatalog?.orders?.firstOrNull { it.value == draft.order }?.directions?.contains(direction) == true) {
                _uiState.value = state.copy(filterDraft = draft.copy(sort = direction))
            }
            return
        }
        val options = desiredFilters() ?: return
        if (state.selectedPgcTab != com.example.bilitv.feature.category.PgcTab.FILTER) return
        val supportsOrder = state.filterCatalog?.orders
            ?.firstOrNull { it.value == options.order }
            ?.directions
            ?.contains(direction) == true
        if (supportsOrder) applyFilters(options.copy(sort = direction))
    }

    /**
     * Loads only on the FILTER tab. On other tabs the options are dropped and requestedFilters is
     * left unchanged.
     */
    private fun applyFilters(options: PgcFilterOptions) {
        val category = currentCategory() ?: return
        if (_uiState.value.selectedPgcTab != com.example.bilitv.feature.category.PgcTab.FILTER) return
        requestedFilters = options
        load(
            CategoryLoad(
                category = category,
                tab = PgcTab.FILTER,
                options = options,
            ),
        )
    }

    /**
     * Continues only when nothing is running, more is available, no error is shown and at least
     * one page is loaded (page 0 means none). It resumes from the stored page and cursor and
     * appends.
     */
    private fun loadMore() {
        val state = _uiState.value
        if (state.loading || state.loadingMore || !state.hasMore || state.error != null || state.page <= 0) return
        val category = currentCategory() ?: return
        load(
            CategoryLoad(
                category = category,
                tab = state.selectedPgcTab,
                options = state.filterOptions,
                page = state.page + 1,
                cursor = state.nextCursor,
                append = true,
            ),
        )
    }

    /**
     * Supersedes any earlier request by bumping the generation, cancelling the old job and
     * clearing failedRequest. The coroutine may fetch the catalog first, then resolves and
     * validates the options, then fetches pages in a loop and writes state after each page.
     */
    private fun load(request: CategoryLoad) {
        requestGeneration += 1
        val generation = requestGeneration
        requestJob?.cancel()
        failedRequest = null
        // A fresh filter load shows its summary at once when the catalog is at hand. Otherwise
        // pendingSummary is cleared until the options are resolved.
        val initialSummary = if (!request.append && request.tab == PgcTab.FILTER && request.options != null) {
            _uiState.value.filterCatalog?.let { request.category.filterSummary(it, request.options) }
        } else {
            null
        }
        _uiState.value = _uiState.value.copy(
            pendingSummary = initialSummary,
            loading = !request.append,
            loadingMore = request.append,
            error = null,
        )
        requestJob = viewModelScope.launch {
            // Kept current so that a failure records the page and cursor being fetched, which
            // Retry then replays.
            var resolvedRequest = request
            try {
                var catalog = _uiState.value.filterCatalog?.takeIf { it.seasonType == request.category.key }
                if (request.category.source == CategorySource.PGC &&
                    request.tab == PgcTab.FILTER &&
                    catalog == null
                ) {
                    // The catalog is fetched inside the job when missing, and state is touched
                    // only if the request is still current afterwards.
                    catalog = categoryRepository.getPgcFilterCatalog(request.category.key)
                    if (!isCurrent(generation, request)) return@launch
                    require(catalog.seasonType == request.category.key) { "影视筛选目录类别不匹配" }
                    val fallback = catalog.defaultOptions()
                    _uiState.value = _uiState.value.copy(
                        filterCatalog = catalog,
                        filterOptions = _uiState.value.filterOptions ?: fallback,
                    )
                    if (requestedFilters == null) requestedFilters = fallback
                }
                // A FILTER request without options falls back to catalog defaults. Any resolved
                // options failing validate fail the whole load.
                val options = if (request.tab == PgcTab.FILTER) {
                    request.options ?: requireNotNull(catalog).defaultOptions()
                } else {
                    null
                }?.also { requireNotNull(catalog).validate(it) }
                resolvedRequest = request.copy(options = options)
                if (request.tab == PgcTab.FILTER && options != null) {
                    _uiState.value = _uiState.value.copy(
                        pendingSummary = request.category.filterSummary(requireNotNull(catalog), options),
                    )
                    requestedFilters = options
                }
                val title = if (request.tab == PgcTab.FILTER) {
                    request.category.filterSummary(requireNotNull(catalog), requireNotNull(options))
                } else {
                    when (request.tab) {
                        PgcTab.RECOMMEND -> "${request.category.name} · 官网更多推荐"
                        PgcTab.HOT -> "${request.category.name} · 官网热播榜"
                        else -> "${request.category.name} · 排行榜"
                    }
                }
                var targetPage = request.page
                var currentCursor = request.cursor
                var mergedItems = if (request.append) _uiState.value.items else emptyList()
                val initialSize = mergedItems.size
                val visitedCursors = LinkedHashSet<Long?>()
                // Set from the first page that adds items: aim for six times that many new items.
                var targetCount: Int? = null
                var unchangedPages = 0
                var attempt = 0
                // Makes at most 12 fetches per call. After a page adds items, fetching continues
                // until the list has grown by six times that first gain, hasMore turns false,
                // three pages in a row add nothing, or the twelfth fetch is done. For example,
                // appending to 20 items with a first page adding 10 sets targetCount to 80.
                while (attempt < 12) {
                    resolvedRequest = request.copy(
                        options = options,
                        page = targetPage,
                        cursor = currentCursor,
                        append = request.append || attempt > 0,
                    )
                    val result = when {
                        // Ranking, HOT and the remaining tab return a single list with hasMore
                        // false, so the loop ends after one fetch.
                        request.category.source == CategorySource.RANKING ->
                            categoryRepository.getRanking(request.category.key).let {
                                it to (false to null)
                            }

                        request.tab == PgcTab.RECOMMEND ->
                            categoryRepository.getPgcRecommendations(
                                request.category.key,
                                currentCursor,
                            ).let {
                                visitedCursors.add(currentCursor)
                                // Fails the load when the source reports more items but gives no
                                // cursor or a cursor already sent, which would otherwise repeat
                                // pages.
                                require(!(it.hasMore && (it.nextCursor == null || it.nextCursor in visitedCursors))) {
                                    "影视推荐游标未前进"
                                }
                                it.items to (it.hasMore to it.nextCursor)
                            }

                        request.tab == PgcTab.HOT ->
                            categoryRepository.getPgcRank(request.category.key, 3).let {
                                it to (false to null)
                            }

                        request.tab == PgcTab.FILTER -> {
                            val catalogResult = categoryRepository.getPgcFilter(
                                request.category.key,
                                requireNotNull(options),
                                targetPage,
                            )
                            // The returned page must be the one requested.
                            require(catalogResult.page == targetPage) { "影视筛选实际页码不匹配" }
                            catalogResult.items to (catalogResult.hasMore to null)
                        }

                        else ->
                            categoryRepository.getPgcRank(request.category.key, null).let {
                                it to (false to null)
                            }
                    }
                    val pageItems = result.first
                    val hasMore = result.second.first
                    val nextCursor = result.second.second
                    // Drops results that arrive after a newer load, a category change or a tab
                    // change.
                    if (!isCurrent(generation, request)) return@launch
                    val previousSize = mergedItems.size
                    // distinctBy keeps the first card for each key, so overlapping pages may add
                    // fewer items than they return.
                    mergedItems = (mergedItems + pageItems).distinctBy { categoryCardKey(it) }
                    if (targetCount == null && mergedItems.size > previousSize) {
                        targetCount = (mergedItems.size - previousSize) * 6 + initialSize
                    }
                    // Counts consecutive pages that added nothing, which ends the loop at three.
                    unchangedPages = if (mergedItems.size == previousSize) unchangedPages + 1 else 0
                    val done = !(
                        hasMore &&
                            (targetCount == null || mergedItems.size < targetCount) &&
                            unchangedPages < 3 &&
                            attempt != 11
                        )
                    val currentState = _uiState.value
                    // State is published after every page so the list fills progressively.
                    // loadingMore stays true while the loop will continue.
                    _uiState.value = currentState.copy(
                        filterOptions = if (request.tab == PgcTab.FILTER) options else currentState.filterOptions,
                        appliedSummary = title,
                        pendingSummary = null,
                        items = mergedItems,
                        page = targetPage,
                        nextCursor = nextCursor,
                        hasMore = hasMore,
                        loading = false,
                        loadingMore = !done,
                        error = null,
                        listGeneration = currentState.listGeneration + if (!request.append && attempt == 0) 1 else 0,
                    )
                    if (done) break
                    targetPage += 1
                    // The cursor only matters for recommendations, and the other sources pass
                    // null.
                    currentCursor = nextCursor
                    attempt += 1
                }
                failedRequest = null
            } catch (cancelled: CancellationException) {
                // Cancellation of a still-current job, such as when the scope ends, is recorded as
                // interrupted. A job cancelled by a newer load fails isCurrent because the
                // generation has already moved.
                if (isCurrent(generation, request)) {
                    failedRequest = resolvedRequest
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        loadingMore = false,
                        error = "加载已中断，请重试",
                    )
                }
                throw cancelled
            } catch (error: Exception) {
                // The exception message is shown inside the error text. The recorded request keeps
                // the page that failed, so Retry resumes there.
                if (isCurrent(generation, request)) {
                    failedRequest = resolvedRequest
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        loadingMore = false,
                        error = "加载失败: ${error.message}",
                    )
                }
            }
        }
    }

    /**
     * A result counts only if no newer load started and the same category and tab are still
     * selected.
     */
    private fun isCurrent(generation: Long, request: CategoryLoad): Boolean =
        generation == requestGeneration &&
            request.category.id == _uiState.value.selectedCategory &&
            request.tab == _uiState.value.selectedPgcTab
}
