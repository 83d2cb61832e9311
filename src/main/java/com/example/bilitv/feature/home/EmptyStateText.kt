/*
 * Grid item composable that shows a tertiary-colored placeholder line for a section without
 * content, prefixed with the section title when one is given.
 */
package com.example.bilitv.feature.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.ui.BiliColors

internal class EmptyStateText(
    private val title: String
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) = with(scope) {
        // A blank or whitespace-only title drops both the prefix and the separator, so only the
        // placeholder text remains.
        Text(
            text = if (title.isBlank()) "暂无内容" else "$title · 暂无内容",
            color = BiliColors.textTertiary,
            fontSize = 14.sp,
            modifier = Modifier.padding(vertical = 40.dp)
        )
    }
}
