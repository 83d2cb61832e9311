package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors

/** One "#tag" label per tag. */
internal fun LazyListScope.tagItems(tags: List<String>) {
    // Items are not keyed, so they are tracked by position; an empty list adds nothing.
    items(tags) { tag ->
        Text(text = "#$tag", color = BiliColors.AccentPink, fontSize = 12.sp)
    }
}
