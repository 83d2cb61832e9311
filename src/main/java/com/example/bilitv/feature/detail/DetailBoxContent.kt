/*
 * Builds the video detail screen body as one lazy list of sections, shown either in a single
 * column or beside a fixed-width related-videos panel. videoDetailLayout wraps the screen's plain
 * values in State objects and passes them to DetailBoxContent. It also passes a MutableState whose
 * writes go back through a callback. DetailBoxContent defines the list content once and reuses it
 * in whichever layout the available width selects. The section composables below read the detail,
 * the UI state and the comments state during composition. Their buttons send actions to the view
 * models or routes to the navigation callback.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.example.bilitv.core.model.VideoDetail
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.model.CommentAvailability
import com.example.bilitv.core.model.VideoComment
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.videoCommentsRoute

/**
 * Item order in the content lambda is the on-screen order: header, description, header item,
 * optional error, action row, optional inline comments, optional page selector and collection,
 * related videos (single column only), technical info and tags.
 */
@Composable
internal fun DetailBoxContent(
    scope: BoxWithConstraintsScope,
    detail: VideoDetail,
    playFocus: FocusRequester,
    focusedRelatedKey: MutableState<String?>,
    viewModel: DetailViewModel,
    navigateWithFocus: (String) -> Unit,
    bvid: String,
    uiState: State<DetailUiState>,
    commentsExpanded: MutableState<Boolean>,
    comments: State<VideoCommentsUiState>,
    commentsModel: VideoCommentsViewModel,
    relatedAnchor: @Composable (String) -> Modifier,
    detailListState: LazyListState,
    relatedListState: LazyListState,
) {
    // The scope's maximum width drives both the layout choice and the header's sizing, so both
    // follow the same constraint.
    val maxWidth = scope.maxWidth
        val sideBySide = DetailLayoutPolicy.isSideBySide(maxWidth)
        // The lambda is built once and handed to whichever LazyColumn is composed, so both layouts
        // list the same sections.
        val detailContent: LazyListScope.() -> Unit = {
            item {
                DetailHeader(maxWidth, sideBySide, detail, playFocus, focusedRelatedKey, viewModel, navigateWithFocus, bvid)
            }
            item { DescriptionItem(detail) }
            item { with(DetailHeaderItem(detail, navigateWithFocus)) { Item() } }
            if (uiState.value.error != null) {
                // The error row is added only while the detail UI state holds a non-null error.
                item { ErrorItem(uiState) }
            }
            item { DetailCommentsHeader(uiState.value, viewModel, detail, commentsExpanded) }
            if (commentsExpanded.value) {
                // The fixed keys and the "comment:" prefix on each comment id keep comment rows
                // apart from the header and action rows. Their item state can then follow them as
                // the comments list grows.
                item(key = "comments-header") { CommentsHeader(comments.value) }
                items(comments.value.items, key = { comment -> "comment:${comment.id}" }) { comment ->
                    CommentRow(comment, navigateWithFocus)
                }
                item(key = "comments-actions") { CommentsActions(commentsModel, detail, comments.value, navigateWithFocus) }
            }
            if (detail.pages.size > 1) item { DetailPageSelector(detail, navigateWithFocus)(this) }
            detail.collection?.let { item { CollectionSection(it, detail, navigateWithFocus) } }
            if (!sideBySide) {
                // In the single-column layout the related videos are appended to this same list;
                // the side-by-side layout shows them in their own panel instead.
                relatedVideoItems(uiState.value, viewModel, navigateWithFocus, relatedAnchor)
            }
            item { DetailTechnicalInfo(detail) }
            item { DetailFooter(detail) }
        }
        if (sideBySide) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // When focus enters anywhere in the detail column, the remembered related-video
                // key is cleared, so it only ever names a related item while that panel holds
                // focus.
                LazyColumn(
                    modifier = Modifier
                        .onFocusChanged { state -> if (state.hasFocus) focusedRelatedKey.value = null }
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(DetailLayoutPolicy.horizontalPadding),
                    state = detailListState,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    content = detailContent,
                )
                // The panel has a fixed width, and the detail column's weight of 1f gives it all
                // the remaining width.
                RelatedVideosPanel(
                    state = uiState.value,
                    model = viewModel,
                    onNavigate = navigateWithFocus,
                    listState = relatedListState,
                    focusAnchor = relatedAnchor,
                    modifier = Modifier.width(DetailLayoutPolicy.relatedPanelWidth),
                )
            }
        } else {
            // Both branches use the same detailListState, so the detail list keeps one state
            // object whichever layout is active.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(DetailLayoutPolicy.horizontalPadding),
                state = detailListState,
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = detailContent,
            )
        }
}

/**
 * Detail layout inside the screen's BoxWithConstraints: adapts the screen's plain values to the
 * states DetailBoxContent reads.
 */
@Composable
internal fun BoxWithConstraintsScope.videoDetailLayout(
    detail: VideoDetail,
    playFocus: FocusRequester,
    focusedRelatedKey: MutableState<String?>,
    model: DetailViewModel,
    onRouteSelected: (String) -> Unit,
    bvid: String,
    commentsExpanded: Boolean,
    onCommentsExpandedChange: (Boolean) -> Unit,
    commentsState: VideoCommentsUiState,
    commentsModel: VideoCommentsViewModel,
    relatedAnchor: @Composable (String) -> Modifier,
    listState: LazyListState,
    relatedListState: LazyListState,
    uiState: DetailUiState,
) {
    // Reads come from the screen's value; writes go back through its callback.
    val expanded = object : MutableState<Boolean> {
        // The getter returns the value passed in on this composition. A write only calls the
        // callback, so the new value appears only once the caller recomposes with it.
        override var value: Boolean
            get() = commentsExpanded
            set(value) = onCommentsExpandedChange(value)
        override fun component1(): Boolean = value
        // Destructuring gives the current value and the callback itself as the setter.
        override fun component2(): (Boolean) -> Unit = onCommentsExpandedChange
    }
    // rememberUpdatedState lets the same State objects report the newest uiState and commentsState
    // on every recomposition.
    DetailBoxContent(
        scope = this,
        detail = detail,
        playFocus = playFocus,
        focusedRelatedKey = focusedRelatedKey,
        viewModel = model,
        navigateWithFocus = onRouteSelected,
        bvid = bvid,
        uiState = rememberUpdatedState(uiState),
        commentsExpanded = expanded,
        comments = rememberUpdatedState(commentsState),
        commentsModel = commentsModel,
        relatedAnchor = relatedAnchor,
        detailListState = listState,
        relatedListState = relatedListState,
    )
}

/** Player frame with the play button, then the title. */
@Composable
internal fun LazyItemScope.DetailHeader(
    availableWidth: Dp,
    sideBySide: Boolean,
    detail: VideoDetail,
    playFocus: FocusRequester,
    focusedRelatedKey: MutableState<String?>,
    viewModel: DetailViewModel,
    navigateWithFocus: (String) -> Unit,
    bvid: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The player frame content is built first, then called with this header's LazyItemScope as
        // its receiver.
        DetailItemContent(availableWidth, sideBySide, detail, playFocus, focusedRelatedKey, viewModel, navigateWithFocus, bvid)(this@DetailHeader)
        DetailTitleItem(detail)
    }
}

/** Like, coin, favorite, watch-later and refresh buttons, then the inline comments toggle. */
@Composable
internal fun LazyItemScope.DetailCommentsHeader(
    uiState: DetailUiState,
    viewModel: DetailViewModel,
    detail: VideoDetail,
    commentsExpanded: MutableState<Boolean>,
) {
    // Each button gets this State rather than the plain value, so it can read the latest detail UI
    // state.
    val state = rememberUpdatedState(uiState)
    // Horizontal scrolling lets the row of buttons stay reachable when it is wider than its
    // column.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LikeButtonItem(viewModel, state)
        CoinButtonItem(viewModel, state)
        FavoriteButtonItem(state, viewModel)
        WatchLaterButtonItem(state, viewModel)
        RefreshItem(state, viewModel)
        CommentsToggleItem(commentsExpanded)
    }
}

/**
 * The title gets " · count" only when totalCount is non-null and at least zero. For example 42
 * gives "视频评论 · 42", while null or -1 leaves "视频评论". A second line names the current sort.
 */
@Composable
internal fun CommentsHeader(state: VideoCommentsUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = "视频评论" + (state.totalCount?.takeIf { it >= 0L }?.let { " · $it" } ?: ""),
            color = BiliColors.textPrimary,
            fontSize = 16.sp,
        )
        Text("当前列表：${commentSortLabel(state.sort)}", color = BiliColors.textSecondary, fontSize = 13.sp)
    }
}

@Composable
internal fun CommentRow(comment: VideoComment, navigateWithFocus: (String) -> Unit) {
    // The creator tap navigates only when commentCreatorRoute returns a route; a null route makes
    // the tap do nothing.
    CommentCard(comment = comment, meta = "#${comment.id}", onCreatorClick = { commentCreatorRoute(comment)?.let(navigateWithFocus) })
}

/** Status row of the inline comments (retry, refresh, load more) and the link to the full list. */
@Composable
internal fun LazyItemScope.CommentsActions(
    commentsModel: VideoCommentsViewModel,
    detail: VideoDetail,
    comments: VideoCommentsUiState,
    navigateWithFocus: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Retry, refresh and load-more each dispatch one action to the comments view model. The
        // item content is then called with this item scope.
        CommentsListItemContent(
            loading = comments.loading,
            loadingMore = comments.loadingMore,
            error = comments.error,
            onRetry = { commentsModel.dispatch(VideoCommentsAction.Retry) },
            availability = comments.availability,
            onRefresh = { commentsModel.dispatch(VideoCommentsAction.Refresh) },
            hasMore = comments.hasMore,
            manual = comments.manualLoadMoreRequired,
            onMore = { commentsModel.dispatch(VideoCommentsAction.LoadMore) },
            items = comments.items,
            emptyLabel = "暂无评论",
        )(this@CommentsActions)
        // The "view all comments" button is shown only when a route can be built from the aid and
        // title.
        videoCommentsRoute(detail.aid, detail.title)?.let { route ->
            ActionButton("查看全部评论", false) { navigateWithFocus(route) }
        }
    }
}

/**
 * Parts are joined with " · ". A blank bvid becomes null and is dropped by listOfNotNull. For
 * example, bvid "", aid 7, duration 125 and one page give "av7 · 时长 2:05 · 1 P". Minutes are not
 * split into hours, so 3725 gives "62:05".
 */
@Composable
internal fun DetailTechnicalInfo(detail: VideoDetail) {
    Text(
        text = listOfNotNull(
            detail.bvid.takeIf { it.isNotBlank() },
            "av${detail.aid}",
            "时长 ${detail.duration / 60}:${(detail.duration % 60).toString().padStart(2, '0')}",
            "${detail.pages.size} P",
        ).joinToString(" · "),
        color = BiliColors.textTertiary,
        fontSize = 13.sp,
    )
}

@Composable
internal fun DetailFooter(detail: VideoDetail) {
    DetailTagsRow(detail)
}
