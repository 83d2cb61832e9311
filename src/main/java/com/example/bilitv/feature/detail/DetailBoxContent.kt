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
    val maxWidth = scope.maxWidth
        val sideBySide = DetailLayoutPolicy.isSideBySide(maxWidth)
        // Both layouts share one item list, so the section order stays the same. Only the related
        // videos move between inline and the side panel.
        val detailContent: LazyListScope.() -> Unit = {
            item {
                DetailHeader(maxWidth, sideBySide, detail, playFocus, focusedRelatedKey, viewModel, navigateWithFocus, bvid)
            }
            item { DetailDescription(detail) }
            item { DetailUpAndActions(detail, navigateWithFocus) }
            if (uiState.value.error != null) {
                item { DetailErrorCard(uiState.value) }
            }
            item { DetailCommentsHeader(uiState.value, viewModel, detail, commentsExpanded) }
            if (commentsExpanded.value) {
                // Fixed keys keep these rows identified as comments load or the list changes above
                // them.
                item(key = "comments-header") { CommentsHeader(comments.value) }
                // The "comment:" prefix keeps these keys apart from the fixed header and action
                // keys. Two comments with the same id would give duplicate keys, which LazyColumn
                // rejects.
                items(comments.value.items, key = { comment -> "comment:${comment.id}" }) { comment ->
                    CommentRow(comment)
                }
                item(key = "comments-actions") { CommentsActions(commentsModel, detail, comments.value, navigateWithFocus) }
            }
            if (detail.pages.size > 1) item { PartsCard(detail, navigateWithFocus) }
            detail.collection?.let { item { CollectionCard(it, detail, navigateWithFocus) } }
            if (!sideBySide) {
                // In a single column, related videos sit inline between the collection and the
                // technical info.
                relatedVideoItems(this, uiState.value, viewModel, navigateWithFocus, relatedAnchor)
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
                // The panel has a fixed width, and the weighted detail column takes the rest of
                // the row.
                RelatedVideosPanel(
                    uiState = uiState.value,
                    viewModel = viewModel,
                    navigateWithFocus = navigateWithFocus,
                    listState = relatedListState,
                    relatedAnchor = relatedAnchor,
                    modifier = Modifier.width(DetailLayoutPolicy.relatedPanelWidth),
                )
            }
        } else {
            // The same detailListState is used in both branches, so the detail scroll position
            // carries over when the layout switches.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(DetailLayoutPolicy.horizontalPadding),
                state = detailListState,
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = detailContent,
            )
        }
}
