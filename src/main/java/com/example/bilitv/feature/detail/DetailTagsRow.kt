/*
 * Renders a video detail's tags as a horizontally scrolling lazy row, handing the tag list to
 * tagItems inside the row's list scope.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.example.bilitv.core.model.VideoDetail

// ── 标签横排 ──────────────────────────────────────────────────────────────
@Composable
fun DetailTagsRow(detail: VideoDetail) {
    // spacedBy puts the 8 dp gap only between neighbouring items, not before the first or after
    // the last.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        tagItems(detail.tags)
    }
}
