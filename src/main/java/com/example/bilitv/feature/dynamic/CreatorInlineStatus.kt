package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.ManualAppendFocus

/**
 * One status line under a creator list: loading, the error with a retry, or, while more pages
 * exist, a chip that arms [requestFirstItemFocus] with the keys shown and then loads the next page,
 * so focus moves to the first new video.
 */
@Composable
internal fun CreatorInlineStatus(
    itemKeys: List<String>,
    loading: Boolean,
    loadingMore: Boolean,
    hasMore: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onLoadNextPage: () -> Unit,
    requestFirstItemFocus: ManualAppendFocus,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        when {
            loading || loadingMore -> Text("加载中…", color = BiliColors.accentPink, fontSize = 14.sp)
            error != null -> {
                Text(error, color = BiliColors.brandRed, fontSize = 14.sp)
                CreatorActionChip("重试", false, onRetry)
            }
            hasMore && itemKeys.isNotEmpty() -> CreatorActionChip("加载更多", false) {
                requestFirstItemFocus.request(itemKeys)
                onLoadNextPage()
            }
        }
    }
}
