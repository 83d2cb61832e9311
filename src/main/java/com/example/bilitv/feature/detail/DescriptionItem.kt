/*
 * Shows the video's description as the content of a lazy list item, in the secondary text color at
 * 14 sp.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.model.VideoDetail
import com.example.bilitv.core.ui.BiliColors

@Composable
internal fun LazyItemScope.DescriptionItem(detail: VideoDetail) {
    Text(text = detail.description, color = BiliColors.TextSecondary, fontSize = 14.sp)
}
