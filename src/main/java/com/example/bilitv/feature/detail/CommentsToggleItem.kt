/*
 * Renders a button that flips a caller-owned expanded flag for the comment section.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.CommentsToggleItem(
    commentsExpanded: MutableState<Boolean>,
) {
    // The label reads the flag, so each click swaps the text between collapse and expand.
    ActionButton(
        text = if (commentsExpanded.value) "收起视频评论" else "视频评论 · 展开",
        checked = false,
        onClick = {
            commentsExpanded.value = !commentsExpanded.value
        },
    )
}
