/*
 * Adds a bold, full-width title item above the video pane, with text that depends on the selected
 * up mid in uiState.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors

internal fun LazyGridScope.VideoPaneTitle(uiState: State<DynamicUiState>) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        val state by uiState
        // A selectedUpMid above zero, such as 42, selects the uploaded-videos title; zero or a
        // negative value selects the general video updates title.
        Text(if (state.selectedUpMid > 0L) "投稿视频" else "视频动态", color = BiliColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
    }
}
