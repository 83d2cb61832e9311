/*
 * Renders a TV home screen: a category bar on top, then either a paged grid of one category's
 * videos or, for the "recommend" and "popular" ids, a vertical feed with a continue-watching row
 * and horizontal section rows. State comes from HomeViewModel.uiState, and user intents go back as
 * HomeAction values through dispatch. Cards register FocusRequesters in one shared map, keyed by
 * "owner:item" strings, and the append-focus helpers and focus restoration look them up there.
 * Each focus or click records its position in FocusMemoryStore under a per-account route. A
 * trailing effect reads that record back once per focusRestoreNonce to scroll and refocus, and
 * CategoryBar handles the "category-bar" section itself.
 */
package com.example.bilitv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.BiliShapes
import com.example.bilitv.core.ui.FocusMemoryStore
import com.example.bilitv.core.ui.VideoGridCard
import com.example.bilitv.core.ui.adaptiveVideoGridCells
import com.example.bilitv.core.ui.rememberManualAppendFocus
import com.example.bilitv.core.ui.requestFocusWhenAvailable
import com.example.bilitv.core.ui.requesterFor
import com.example.bilitv.core.ui.restoreFocusScroll
import com.example.bilitv.core.ui.restoreTvFocusDefault
import com.example.bilitv.core.ui.tvFocusGroupMemory
import com.example.bilitv.core.ui.tvFocusable
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * refreshNonce, focusRestoreNonce and isActiveContent act only through the LaunchedEffect keys
 * below. A change to one restarts its effect; the values themselves are not stored.
 */
@Composable
fun HomeScreen(
  viewModel: HomeViewModel = hiltViewModel(),
  refreshNonce: Int = 0,
  focusRestoreNonce: Int = 0,
  isActiveContent: Boolean = true,
  onNavigate: (String) -> Unit = {},
) {
  // Every new uiState emission recomposes the whole screen. Reads of state inside snapshotFlow are
  // also tracked, because the delegate reads the State object.
  val state by viewModel.uiState.collectAsState()
  val visibleFeedSections = state.visibleFeedSections
  val visibleContinueWatching = state.visibleContinueWatching
  // The account key is part of the route, so focus memory written under one account is never read
  // back under another.
  val focusRoute = "home:${state.accountKey}"
  val feedListState = rememberLazyListState()
  // The continue-watching row keeps its own list state, separate from the feed, so restoration can
  // scroll that row horizontally while feedListState scrolls vertically.
  val continueWatchingListState = rememberLazyListState()
  val categoryGridState = rememberLazyGridState()
  // The map is shared by the grid, the feed sections and the continue-watching buttons. Keys are
  // strings such as "categoryId:key", "sectionId:bvid" and "continue-watching:contentKey". Entries
  // are created through requesterFor and survive recomposition.
  val focusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
  // Items whose key is null are left out here. The grid below uses requireNotNull on the same
  // function for every item.
  val categoryKeys = state.categoryItems.mapNotNull(::homeCategoryVideoKey)
  // Append focus for the category grid, scoped per category id. When a new key appears after a
  // load, it scrolls the grid to that index and waits one frame so the card can compose. It then
  // asks for focus on the requester stored under "selectedCategoryId:key".
  val categoryFocus = rememberManualAppendFocus(
      route = "home:${state.selectedCategoryId}",
      keys = categoryKeys,
      isLoading = state.categoryLoadingMore,
      onNewItem = { key, index ->
        categoryGridState.scrollToItem(index)
        withFrameNanos {}
        focusRequesters.requestFocusWhenAvailable("${state.selectedCategoryId}:$key")
      },
  )
  // The three retry buttons share this source. They sit in mutually exclusive branches, so only
  // one of them is composed at a time.
  val loadMoreSource = remember { MutableInteractionSource() }
  val categoryLoadMoreSource = remember { MutableInteractionSource() }
  val sectionLoadMoreSource = remember { MutableInteractionSource() }
  // Append focus for the feed only follows the first visible section. Its keys and loading flag
  // come from that section and from feedPaging for the selected category.
  val firstSection = visibleFeedSections.firstOrNull()
  val firstSectionKeys =
      firstSection?.items.orEmpty().mapNotNull(::homeCategoryVideoKey)
  // Unlike the grid version, onNewItem does not scroll. It waits one frame and then focuses
  // "firstSectionId:key".
  val sectionFocus = rememberManualAppendFocus(
      route = "home-feed:${state.selectedCategoryId}",
      keys = firstSectionKeys,
      isLoading = state.feedPaging[state.selectedCategoryId]?.loadingMore == true,
      onNewItem = { key, _ ->
        withFrameNanos {}
        focusRequesters.requestFocusWhenAvailable("${firstSection?.id}:$key")
      },
  )
  // True once this focusRestoreNonce's focus target has been handled.
  var focusRestored by remember { mutableStateOf(false) }
  // Int.MIN_VALUE is a value no real nonce is expected to equal. The first restore run therefore
  // always treats the nonce as new.
  var lastRestoreNonce by remember { mutableIntStateOf(Int.MIN_VALUE) }

  // Enter is dispatched each time isActiveContent becomes true, including the first composition
  // when it starts true. Nothing is sent when the screen becomes inactive.
  LaunchedEffect(isActiveContent) {
    if (isActiveContent) viewModel.dispatch(HomeAction.Enter)
  }

  // Zero is the default and is ignored, as are negative values. Each change to a positive value
  // dispatches one Refresh.
  LaunchedEffect(refreshNonce) {
    if (refreshNonce > 0) viewModel.dispatch(HomeAction.Refresh)
  }

  // Automatic paging applies only to category grids. The key set restarts collection when the
  // category or active flag changes, and a new grid state does the same. On an inactive screen or
  // a feed category, nothing is collected.
  LaunchedEffect(categoryGridState, state.selectedCategoryId, isActiveContent) {
    if (!isActiveContent ||
        state.selectedCategoryId == "recommend" ||
        state.selectedCategoryId == "popular"
    ) return@LaunchedEffect
    // All the paging and error guards must hold, and the last visible index must be within the
    // final four items. For example, with 20 items, last visible index 16 gives 16 >= 16, which is
    // true.
    snapshotFlow {
          // -1 when nothing is laid out yet, which keeps the condition false for a non-empty list.
          val lastVisibleIndex = categoryGridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
          state.categoryHasMore &&
              !state.loading &&
              !state.categoryLoadingMore &&
              state.error == null &&
              state.categoryAppendError == null &&
              !state.categoryRequiresManualContinuation &&
              state.categoryItems.isNotEmpty() &&
              lastVisibleIndex >= state.categoryItems.size - 4
        }
        .distinctUntilChanged()
        .filter { it }
        .collect { viewModel.dispatch(HomeAction.LoadMore) }
  }

  Column(modifier = Modifier.fillMaxSize()) {
    // CategoryBar gets the same route and nonce, so category-bar memory is restored there. The
    // main restore effect below only marks that case as done.
    CategoryBar(
        categories = state.categories,
        selectedCategoryId = state.selectedCategoryId,
        focusRoute = focusRoute,
        restoreNonce = focusRestoreNonce,
        isCurrentDestination = isActiveContent,
        onCategorySelected = { viewModel.dispatch(HomeAction.CategorySelected(it)) },
    )
    // The loaded-count line, with a suffix while an append is running, appears only for grid
    // categories.
    if (state.selectedCategoryId != "recommend" && state.selectedCategoryId != "popular") {
      Text(
          text = "已加载 ${state.categoryItems.size} 项${if (state.categoryLoadingMore) " · 正在补充" else ""}",
          modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
          color = BiliColors.textSecondary,
          fontSize = 12.sp,
      )
    }
    // weight(1f) gives the content area all height left under the bar and the count line.
    Box(modifier = Modifier
        .weight(1f)
        .fillMaxWidth()) {
      // The full-screen loading text appears only when the current view has nothing to show. For
      // feed ids, both the feed and continue-watching must be empty; for grid categories, only the
      // grid items count. A refresh over existing content therefore keeps that content visible.
      if (state.loading && (if (state.selectedCategoryId == "recommend" || state.selectedCategoryId == "popular") {
              visibleFeedSections.isEmpty() && visibleContinueWatching.isEmpty()
          } else state.categoryItems.isEmpty())) {
        Text(
            "加载中...",
            modifier = Modifier.align(Alignment.Center),
            color = BiliColors.accentPink,
            fontSize = 18.sp,
        )
      } else if (state.error != null &&
          visibleFeedSections.isEmpty() &&
          state.categoryItems.isEmpty() &&
          visibleContinueWatching.isEmpty()) {
        // The full-screen error appears only when all three lists are empty. Otherwise the error
        // is shown inline, beside the stale content.
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Text(
              "加载失败: ${state.error}",
              color = BiliColors.brandRed,
              fontSize = 16.sp,
          )
          Spacer(Modifier.height(16.dp))
          // The retry button dispatches Retry on confirm.
          Text(
              "按确认重试",
              modifier = Modifier
                  .tvFocusable(loadMoreSource, { viewModel.dispatch(HomeAction.Retry) })
                  .padding(horizontal = 16.dp, vertical = 10.dp),
              color = BiliColors.accentPink,
              fontSize = 14.sp,
          )
        }
      } else if (state.selectedCategoryId != "recommend" && state.selectedCategoryId != "popular") {
        // Empty when the selected id is not among the categories. The empty-content text below
        // then has no name prefix.
        val selectedCategoryName = state.categories.firstOrNull { it.id == state.selectedCategoryId }?.name.orEmpty()
        LazyVerticalGrid(
            columns = adaptiveVideoGridCells(),
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            state = categoryGridState,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          // Item keys must be non-null. requireNotNull throws for any item whose key function
          // returns null.
          itemsIndexed(
              items = state.categoryItems,
              key = { _, item -> requireNotNull(homeCategoryVideoKey(item)) },
          ) { index, item ->
              val nextKey = requireNotNull(homeCategoryVideoKey(item))
              // The next card's requester is found by map lookup only, never created here. It is
              // null for the last item, or when the next card has not registered its requester
              // yet.
              val nextFocusRequester = state.categoryItems
                  .getOrNull(index + 1)
                  ?.let(::homeCategoryVideoKey)
                  ?.let { focusRequesters["${state.selectedCategoryId}:$it"] }
              // The first card asks for initial focus. restoreMemory matches the stored record by
              // route, section, index and key.
              VideoGridCard(
                  item = item,
                  sectionKey = "category-grid",
                  initialFocus = index == 0,
                  nextFocusRequester = nextFocusRequester,
                  focusRequester = focusRequesters.requesterFor(
                      state.selectedCategoryId, nextKey,
                  ),
                  restoreMemory = FocusMemoryStore.matching(
                      route = focusRoute,
                      sectionId = "category-grid",
                      itemIndex = index,
                      itemId = nextKey,
                  ),
                  onFocused = {
                    FocusMemoryStore.rememberList(
                        route = focusRoute,
                        sectionId = "category-grid",
                        sectionTitle = selectedCategoryName,
                        itemIndex = index,
                        itemId = nextKey,
                        listState = categoryGridState,
                    )
                  },
                  onClick = {
                    FocusMemoryStore.rememberList(
                        route = focusRoute,
                        sectionId = "category-grid",
                        sectionTitle = selectedCategoryName,
                        itemIndex = index,
                        itemId = nextKey,
                        listState = categoryGridState,
                    )
                    CategoryCardClick(viewModel, item, onNavigate)()
                  },
              )
          }
          // The empty message is skipped while loading, so the loading text is not shown together
          // with it.
          if (state.categoryItems.isEmpty() && !state.loading) {
            item {
              Text(
                  text = "$selectedCategoryName 暂无内容",
                  modifier = Modifier
                      .fillMaxWidth()
                      .padding(32.dp),
                  color = BiliColors.textSecondary,
                  fontSize = 14.sp,
              )
            }
          }
          // An inline error row that spans the full width. It appears only when some items are
          // already shown; the empty case uses the full-screen error branch.
          if (state.error != null && state.categoryItems.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
              Column(
                  modifier = Modifier
                      .fillMaxWidth()
                      .padding(20.dp),
                  horizontalAlignment = Alignment.CenterHorizontally,
              ) {
                Text(
                    text = "分区补充失败",
                    color = BiliColors.brandRed,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "按确认重试",
                    modifier = Modifier
                        .tvFocusable(loadMoreSource, { viewModel.dispatch(HomeAction.Retry) })
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = BiliColors.accentPink,
                    fontSize = 12.sp,
                )
              }
            }
          }
          // The footer row stays while an append runs or more pages exist. Its label follows this
          // order: loading, then append error, then manual continuation, then the default.
          if (state.categoryLoadingMore || state.categoryHasMore) {
            item(span = { GridItemSpan(maxLineSpan) }) {
              Text(
                  text = when {
                    state.categoryLoadingMore -> "正在补充..."
                    state.categoryAppendError != null && state.categoryItems.isNotEmpty() -> "补充失败，按确认重试"
                    state.categoryRequiresManualContinuation -> "继续加载"
                    else -> "加载更多"
                  },
                  modifier = Modifier
                      .tvFocusable(
                          interactionSource = categoryLoadMoreSource,
                          onClick = {
                            categoryFocus.request(categoryKeys)
                            viewModel.dispatch(HomeAction.LoadMore)
                          },
                      )
                      .padding(20.dp),
                  color = BiliColors.accentPink,
                  fontSize = 13.sp,
              )
            }
          }
        }
      } else LazyColumn(
          modifier = Modifier.fillMaxSize(),
          state = feedListState,
          contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
          verticalArrangement = Arrangement.spacedBy(16.dp),
      ) {
        // The error banner sits above the feed when a refresh failed but old sections or
        // continue-watching entries are still shown.
        if (state.error != null && (visibleFeedSections.isNotEmpty() || visibleContinueWatching.isNotEmpty())) {
          item(key = "feed-refresh-error") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
              Text(
                  text = "刷新失败，正在显示上次内容",
                  color = BiliColors.brandRed,
                  fontSize = 13.sp,
              )
              Spacer(Modifier.height(10.dp))
              Text(
                  text = "按确认重试",
                  modifier = Modifier
                      .tvFocusable(loadMoreSource, { viewModel.dispatch(HomeAction.Retry) })
                      .padding(horizontal = 16.dp, vertical = 8.dp),
                  color = BiliColors.accentPink,
                  fontSize = 12.sp,
              )
            }
          }
        }
        // The empty message appears only after loading ends with no error. Its text depends on
        // whether the selected id is "recommend".
        if (visibleFeedSections.isEmpty() &&
            visibleContinueWatching.isEmpty() &&
            !state.loading &&
            state.error == null) {
          item(key = "empty-feed") {
            Text(
                text = if (state.selectedCategoryId == "recommend") {
                  "暂无个性化推荐，正在热门入口可继续浏览公开视频。"
                } else {
                  "暂无热门视频，稍后下拉或切换分类重试。"
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 48.dp),
                color = BiliColors.textSecondary,
                fontSize = 15.sp,
            )
          }
        }
        // The continue-watching row is the second possible item of the feed list, after the
        // optional error banner and empty message.
        if (visibleContinueWatching.isNotEmpty()) item(key = "continue-watching") {
          Column(
              modifier = Modifier
                  .fillMaxWidth()
                  .padding(bottom = 4.dp),
          ) {
            Text(
                text = "继续观看",
                color = BiliColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                state = continueWatchingListState,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
              // The key joins the account key and the content key, so entries with the same
              // content under different accounts stay separate.
              items(
                  items = visibleContinueWatching,
                  key = { "${it.checkpoint.accountKey}:${it.checkpoint.contentKey}" },
              ) { item ->
                val checkpoint = item.checkpoint
                // A card without a cover is a placeholder that was not resolved online.
                val metadata = item.video.takeIf { it.coverUrl.isNotBlank() }
                // The checkpoint position is in milliseconds, and formatPlaybackPosition truncates
                // it to whole seconds.
                val position = formatPlaybackPosition(checkpoint.positionMs)
                // The video duration is in seconds, so it is multiplied by 1000 before formatting.
                // For example, 125 becomes 125000 ms and then "2:05". A zero or negative duration
                // gives null, and the subtitle then shows the position alone.
                val duration = metadata?.let { content ->
                  content.duration.takeIf { it > 0L }?.let { formatPlaybackPosition(it * 1_000) }
                }
                // Both buttons register their requesters under the same content key, with
                // ":forget" added for the second. Restoration targets only the resume key.
                val contentKey = "continue-watching:${checkpoint.contentKey}"
                val resumeFocusRequester = focusRequesters.requesterFor(contentKey)
                val forgetFocusRequester = focusRequesters.requesterFor("$contentKey:forget")
                Column(
                    modifier = Modifier
                        .width(196.dp)
                        .background(BiliColors.card, BiliShapes.medium)
                        .padding(12.dp),
                ) {
                  Text(
                      text = metadata?.title ?: "本地续播记录",
                      color = BiliColors.textPrimary,
                      fontSize = 13.sp,
                      lineHeight = 17.sp,
                      maxLines = 2,
                      fontWeight = FontWeight.SemiBold,
                  )
                  Spacer(Modifier.height(8.dp))
                  // Subtitle order: no metadata first, then position with duration, then position
                  // alone.
                  Text(
                      text = when {
                        metadata == null -> "暂无联网详情 · 跳过 $position"
                        duration != null -> "跳过 $position / $duration"
                        else -> "跳过 $position"
                      },
                      color = BiliColors.textSecondary,
                      fontSize = 11.sp,
                      maxLines = 2,
                  )
                  Spacer(Modifier.height(10.dp))
                  // The resume button keeps focus memory under the "continue-watching" section.
                  // That is the section the restore effect below looks for.
                  Text(
                      text = "继续播放",
                      modifier = Modifier
                          .fillMaxWidth()
                          .focusRequester(resumeFocusRequester)
                          .tvFocusGroupMemory(focusRoute, "continue-watching")
                          .restoreTvFocusDefault(
                              route = focusRoute,
                              sectionId = "continue-watching",
                              itemId = checkpoint.contentKey,
                              focusRequester = resumeFocusRequester,
                          )
                          .tvFocusable(
                              onFocused = {
                                FocusMemoryStore.rememberList(
                                    route = focusRoute,
                                    sectionId = "continue-watching",
                                    sectionTitle = "继续观看",
                                    itemIndex = visibleContinueWatching.indexOfFirst {
                                      it.checkpoint.contentKey == checkpoint.contentKey
                                    }.coerceAtLeast(0),
                                    itemId = checkpoint.contentKey,
                                    listState = continueWatchingListState,
                                )
                              },
                              onClick = {
                                FocusMemoryStore.rememberList(
                                    route = focusRoute,
                                    sectionId = "continue-watching",
                                    sectionTitle = "继续观看",
                                    itemIndex = visibleContinueWatching.indexOfFirst {
                                      it.checkpoint.contentKey == checkpoint.contentKey
                                    }.coerceAtLeast(0),
                                    itemId = checkpoint.contentKey,
                                    listState = continueWatchingListState,
                                )
                                viewModel.onOpenContinueWatching(item, onNavigate)
                              },
                          )
                          .background(BiliColors.focusSurface, BiliShapes.pill)
                          .padding(horizontal = 10.dp, vertical = 7.dp),
                      color = BiliColors.textPrimary,
                      fontSize = 12.sp,
                      lineHeight = 16.sp,
                      fontWeight = FontWeight.Bold,
                      textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                  )
                  Spacer(Modifier.height(6.dp))
                  // The remove button uses its own section id, so its focus-group memory never
                  // mixes with the resume buttons. It writes no FocusMemoryStore record, so
                  // restoration never targets it.
                  Text(
                      text = "移除记录",
                      modifier = Modifier
                          .fillMaxWidth()
                          .focusRequester(forgetFocusRequester)
                          .tvFocusGroupMemory(focusRoute, "continue-watching:forget")
                          .restoreTvFocusDefault(
                              route = focusRoute,
                              sectionId = "continue-watching:forget",
                              itemId = checkpoint.contentKey,
                              focusRequester = forgetFocusRequester,
                          )
                          .tvFocusable(onClick = {
                            viewModel.dispatch(HomeAction.ForgetContinueWatching(checkpoint))
                          })
                          .background(BiliColors.surface, BiliShapes.pill)
                          .padding(horizontal = 10.dp, vertical = 5.dp),
                      color = BiliColors.textSecondary,
                      fontSize = 11.sp,
                      lineHeight = 15.sp,
                      textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                  )
                }
              }
            }
          }
        }
        // Sections are keyed by id, so each row keeps its place when sections are added or
        // reordered.
        items(
            items = visibleFeedSections,
            key = { it.id },
        ) { section ->
          val sectionItems = section.items.orEmpty()
          Column {
            Text(
                text = section.title,
                color = BiliColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
              // A blank bvid falls back to the item's index as a string. For example, a blank bvid
              // at index 3 gets the key "3".
              items(count = sectionItems.size, key = { sectionItems[it].bvid.ifBlank { it.toString() } }) { index ->
                val item = sectionItems[index]
                // Only the first card of the first visible section asks for initial focus. Each
                // card registers under "sectionId:bvid", the format that restoration and
                // sectionFocus look up.
                VideoGridCard(
                    item = item,
                    sectionKey = section.id,
                    initialFocus = section.id == visibleFeedSections.first().id && index == 0,
                    focusRequester = focusRequesters.requesterFor(section.id, item.bvid),
                    restoreMemory = FocusMemoryStore.matching(
                        route = focusRoute,
                        sectionId = section.id,
                        itemIndex = index,
                        itemId = item.bvid,
                    ),
                    onFocused = {
                      FocusMemoryStore.rememberList(
                          route = focusRoute,
                          sectionId = section.id,
                          sectionTitle = section.title,
                          itemIndex = index,
                          itemId = item.bvid,
                          listState = feedListState,
                      )
                    },
                    onClick = {
                      FocusMemoryStore.rememberList(
                          route = focusRoute,
                          sectionId = section.id,
                          sectionTitle = section.title,
                          itemIndex = index,
                          itemId = item.bvid,
                          listState = feedListState,
                      )
                      FeedCardClick(viewModel, item, onNavigate)()
                    },
                )
              }
            }
          }
        }
        // The feed footer appears only when sections exist. Its label follows the same order as
        // the grid footer, but reads feedPaging for the selected category.
        if (visibleFeedSections.isNotEmpty()) item(key = "feed-load-more") {
          Text(
              text = when {
                // Same precedence for the feed: loading, then error.
                state.feedPaging[state.selectedCategoryId]?.loadingMore == true -> "正在加载..."
                state.feedPaging[state.selectedCategoryId]?.appendError != null -> "加载失败，按确认重试"
                state.selectedCategoryId == "recommend" -> "加载更多"
                else -> "加载更多热门"
              },
              modifier = Modifier
                  .tvFocusable(
                      interactionSource = sectionLoadMoreSource,
                      onClick = {
                        sectionFocus.request(firstSectionKeys)
                        viewModel.dispatch(HomeAction.FeedLoadMore)
                      },
                  )
                  .padding(24.dp),
              color = BiliColors.accentPink,
              fontSize = 14.sp,
          )
        }
      }
    }
  }
  // Restores remembered focus once per focusRestoreNonce. The keys cover everything that can make a
  // target appear, so early runs that find nothing just return, and a later run retries when
  // content arrives. focusRestored stops further runs from stealing focus after a restore
  // succeeds.
  LaunchedEffect(
      focusRestoreNonce,
      isActiveContent,
      state.selectedCategoryId,
      visibleFeedSections,
      state.categoryItems,
      visibleContinueWatching,
      state.error,
      state.categoryHasMore,
      state.categoryLoadingMore,
  ) {
    // Inactive runs return before the nonce check. A nonce that changes while inactive is picked
    // up by the first run after the screen becomes active again.
    if (!isActiveContent) return@LaunchedEffect
    // A new focusRestoreNonce re-arms restoration. lastRestoreNonce starts at Int.MIN_VALUE, so the
    // first run always resets focusRestored.
    if (lastRestoreNonce != focusRestoreNonce) {
      lastRestoreNonce = focusRestoreNonce
      focusRestored = false
    }
    // After one success, later key changes under the same nonce do nothing. Content arriving
    // afterwards cannot pull focus away from where the user moved it.
    if (focusRestored) return@LaunchedEffect
    // With no record, nothing happens and focusRestored stays false, so a later run under the same
    // nonce can still restore.
    val memory = FocusMemoryStore.get(focusRoute) ?: return@LaunchedEffect
    // CategoryBar's own effect restores this section. Here it is only marked done, so grid or feed
    // targets do not override it.
    if (memory.sectionId == "category-bar") {
      focusRestored = true
      return@LaunchedEffect
    }
    // This branch is taken only when continue-watching entries exist. Otherwise the record falls
    // through to the feed branch, which then uses the first section.
    if (memory.sectionId == "continue-watching" && visibleContinueWatching.isNotEmpty()) {
      // The index is the entry with the stored id if present, else the stored index clamped to the
      // list, else 0. For example, a stored index of 7 with 3 entries gives 2.
      val itemIndex = visibleContinueWatching.indexOfFirst {
        it.checkpoint.contentKey == memory.itemId
      }.takeIf { it >= 0 } ?: memory.index?.coerceIn(0, visibleContinueWatching.lastIndex) ?: 0
      val item = visibleContinueWatching[itemIndex]
      // Bring the continue-watching row into view before restoring its own scroll position.
      feedListState.scrollToItem(0)
      // The horizontal row is scrolled by its stored anchor, with the chosen index and row key
      // passed for the target item.
      restoreFocusScroll(
          continueWatchingListState,
          memory.scrollAnchorIndex,
          memory.scrollAnchorOffsetPx,
          itemIndex,
          "${item.checkpoint.accountKey}:${item.checkpoint.contentKey}",
      )
      // Only the resume button is focused, under the same key it registered with.
      focusRequesters.requestFocusWhenAvailable("continue-watching:${item.checkpoint.contentKey}")
      focusRestored = true
      return@LaunchedEffect
    }
    // The feed branch needs at least one section. A record for a missing section falls back to the
    // first section.
    if ((state.selectedCategoryId == "recommend" || state.selectedCategoryId == "popular") &&
        visibleFeedSections.isNotEmpty()
    ) {
      val sectionIndex = visibleFeedSections.indexOfFirst { it.id == memory.sectionId }.takeIf { it >= 0 }
      val targetSection = sectionIndex?.let(visibleFeedSections::get) ?: visibleFeedSections.first()
      val items = targetSection.items.orEmpty()
      // The item index is found by bvid first, else the stored index clamped, else 0. lastIndex is
      // raised to 0 so an empty section gives the range 0..0. getOrNull then returns null and the
      // run exits, leaving restoration armed.
      val itemIndex = items.indexOfFirst { it.bvid == memory.itemId }.takeIf { it >= 0 }
          ?: memory.index?.coerceIn(0, items.lastIndex.coerceAtLeast(0)) ?: 0
      val item = items.getOrNull(itemIndex) ?: return@LaunchedEffect
      // The feed list is scrolled by the stored anchor, with the section's position in
      // visibleFeedSections and its id as the target.
      restoreFocusScroll(
          feedListState,
          memory.scrollAnchorIndex,
          memory.scrollAnchorOffsetPx,
          sectionIndex ?: 0,
          targetSection.id,
      )
      focusRequesters.requestFocusWhenAvailable("${targetSection.id}:${item.bvid}")
      focusRestored = true
      return@LaunchedEffect
    }
    // The grid branch needs loaded items. With no items, it falls through to the final check.
    if (state.selectedCategoryId != "recommend" &&
        state.selectedCategoryId != "popular" &&
        state.categoryItems.isNotEmpty()
    ) {
      // The same lookup order as above: stored key, then clamped stored index, then 0.
      val itemIndex = state.categoryItems.indexOfFirst {
        homeCategoryVideoKey(it) == memory.itemId
      }.takeIf { it >= 0 } ?: memory.index?.coerceIn(0, state.categoryItems.lastIndex) ?: 0
      val targetKey = requireNotNull(homeCategoryVideoKey(state.categoryItems[itemIndex]))
      // Items plus the optional error and load-more rows of the grid.
      val loadedCount = state.categoryItems.size +
          (if (state.error != null) 1 else 0) +
          (if (state.categoryLoadingMore || state.categoryHasMore) 1 else 0)
      // The run suspends until the grid has laid out at least that many rows, so the target index
      // exists before scrolling.
      snapshotFlow { categoryGridState.layoutInfo.totalItemsCount }
          .first { it >= loadedCount }
      restoreFocusScroll(
          categoryGridState,
          memory.scrollAnchorIndex,
          memory.scrollAnchorOffsetPx,
          itemIndex,
          targetKey,
      )
      focusRequesters.requestFocusWhenAvailable("${state.selectedCategoryId}:$targetKey")
      focusRestored = true
      return@LaunchedEffect
    }
    // Nothing could be restored. If loading has ended in an error, restoration stops for this
    // nonce. While loading, it stays armed for the next key change.
    if (!state.loading && state.error != null) focusRestored = true
  }
}

/**
 * Negative input is clamped to 0, and milliseconds are truncated. For example, 3_725_000 gives
 * 3725 s, which is "1:02:05"; 65_000 gives "1:05"; 59_999 gives "0:59".
 */
internal fun formatPlaybackPosition(positionMs: Long): String {
  val totalSeconds = positionMs.coerceAtLeast(0) / 1_000
  val hours = totalSeconds / 3_600
  // The minutes are those left within the current hour, so 3725 s gives 62 % 60 = 2 minutes.
  val minutes = totalSeconds % 3_600 / 60
  val seconds = totalSeconds % 60
  // The hours field appears only from one hour up. Shorter times use the "m:ss" form, without
  // zero-padding the minutes.
  return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
  else "%d:%02d".format(minutes, seconds)
}

/**
 * Draws the horizontal category strip and restores its own focus record. It runs on each change to
 * the category list, the nonce or the active flag, and only for records whose section is
 * "category-bar". There is no one-shot flag here, so a later change to the category list can
 * restore again.
 */
@Composable
private fun CategoryBar(
  categories: List<HomeCategory>,
  selectedCategoryId: String,
  focusRoute: String,
  restoreNonce: Int,
  isCurrentDestination: Boolean,
  onCategorySelected: (String) -> Unit,
) {
  val listState = rememberLazyListState()
  val focusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
  LaunchedEffect(categories, restoreNonce, isCurrentDestination) {
    if (!isCurrentDestination) return@LaunchedEffect
    val memory = FocusMemoryStore.get(focusRoute) ?: return@LaunchedEffect
    if (memory.sectionId != "category-bar") return@LaunchedEffect
    // The index is the category with the stored id if present, else the stored index clamped. With
    // neither, the run exits without focusing.
    val itemIndex = categories.indexOfFirst { it.id == memory.itemId }.takeIf { it >= 0 }
        ?: memory.index?.coerceIn(0, categories.lastIndex) ?: return@LaunchedEffect
    // The strip is scrolled by the stored anchor, then focus is requested on the requester stored
    // under the category id.
    restoreFocusScroll(
        listState,
        memory.scrollAnchorIndex,
        memory.scrollAnchorOffsetPx,
        itemIndex,
        categories[itemIndex].id,
    )
    focusRequesters.requestFocusWhenAvailable(categories[itemIndex].id)
  }
  LazyRow(
      modifier = Modifier
          .fillMaxWidth()
          .background(BiliColors.surfaceDeep)
          .padding(horizontal = 12.dp, vertical = 10.dp),
      state = listState,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // Items are keyed by category id. index is the position of the first equal category in the
    // list, and it is used for focus memory.
    items(items = categories, key = { it.id }) { category ->
      val index = categories.indexOf(category)
      // The selected category gets the focus-surface background, primary text colour and bold
      // weight. The others use the card background and secondary text.
      val selected = category.id == selectedCategoryId
      // Remembered inside the item scope, so each category keeps its own interaction source while
      // it stays composed.
      val interactionSource = remember { MutableInteractionSource() }
      val focusRequester = focusRequesters.requesterFor(category.id)
      Text(
          text = category.name,
          modifier = Modifier
              .semantics { contentDescription = "分类 ${category.name}" }
              .focusRequester(focusRequester)
              .tvFocusGroupMemory(focusRoute, "category-bar")
              .restoreTvFocusDefault(
                  route = focusRoute,
                  sectionId = "category-bar",
                  itemId = category.id,
                  focusRequester = focusRequester,
              )
              .tvFocusable(
                  interactionSource = interactionSource,
                  onFocused = {
                    FocusMemoryStore.rememberList(
                        route = focusRoute,
                        sectionId = "category-bar",
                        sectionTitle = "分类",
                        itemIndex = index,
                        itemId = category.id,
                        listState = listState,
                    )
                  },
                  onClick = {
                    FocusMemoryStore.rememberList(
                        route = focusRoute,
                        sectionId = "category-bar",
                        sectionTitle = "分类",
                        itemIndex = index,
                        itemId = category.id,
                        listState = listState,
                    )
                    onCategorySelected(category.id)
                  },
              )
              .background(if (selected) BiliColors.focusSurface else BiliColors.card, BiliShapes.pill)
              .padding(horizontal = 18.dp, vertical = 7.dp),
          color = if (selected) BiliColors.textPrimary else BiliColors.textSecondary,
          fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
          fontSize = 14.sp,
      )
    }
  }
}
