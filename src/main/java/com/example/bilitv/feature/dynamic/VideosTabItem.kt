/*
 * Draws the uploaded-videos tab chip, highlighted while VIDEOS is active; clicking it dispatches
 * that tab selection.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.VideosTabItem(
    state: UpSpaceUiState,
    dispatch: (UpSpaceAction) -> Unit,
) {
    val selected = state.tab == UpSpaceTab.VIDEOS
    // Remembered per dispatch, so recomposition reuses the same click lambda.
    val onClick = remember(dispatch) { { dispatch(UpSpaceAction.TabSelected(UpSpaceTab.VIDEOS)) } }
    CreatorActionChip("投稿视频", selected, onClick)
}
