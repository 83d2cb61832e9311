/*
 * Shows a video's title as bold 22 sp text in the primary text colour, meant to sit as one item of
 * a lazy list.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.model.VideoDetail
import com.example.bilitv.core.ui.BiliColors

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list's item block.
 */
@Composable
fun LazyItemScope.DetailTitleItem(detail: VideoDetail) {
    Text(
        detail.title, color = BiliColors.textPrimary,
        fontSize = 22.sp, fontWeight = FontWeight.Bold,
    )
}
