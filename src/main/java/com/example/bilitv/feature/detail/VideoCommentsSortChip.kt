/*
 * Draws one sort option as a chip that shows as selected when it matches the state's current sort,
 * and dispatches SortSelected for that sort to the view model on click.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.bilitv.core.model.CommentSort

@Composable
internal fun LazyItemScope.VideoCommentsSortChip(
    sort: CommentSort,
    current: VideoCommentsUiState,
    viewModel: VideoCommentsViewModel,
) {
    // Keying remember on viewModel and sort keeps one click lambda across recompositions until
    // either input changes.
    CommentActionChip(
        commentSortLabel(sort),
        current.sort == sort,
        remember(viewModel, sort) {
            { viewModel.dispatch(VideoCommentsAction.SortSelected(sort)) }
        },
    )
}
