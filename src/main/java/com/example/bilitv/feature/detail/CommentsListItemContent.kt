/*
 * Renders the footer row under a comment list as one centered column whose content follows the
 * loading and paging state it is built with. The caller passes the current flags and callbacks,
 * then invokes the object from a lazy list item. A single `when` shows exactly one state: a
 * loading label, an error with a retry chip, a disabled notice with refresh, a next-page chip, an
 * empty message with refresh, or an end marker. Each chip only forwards to the matching callback.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.bilitv.core.model.CommentAvailability
import com.example.bilitv.core.model.VideoComment
import com.example.bilitv.core.ui.BiliColors

internal class CommentsListItemContent(
    private val loading: Boolean,
    private val loadingMore: Boolean,
    private val error: String?,
    private val onRetry: () -> Unit,
    private val availability: CommentAvailability?,
    private val onRefresh: () -> Unit,
    private val hasMore: Boolean,
    private val manual: Boolean,
    private val onMore: () -> Unit,
    private val items: List<VideoComment>,
    private val emptyLabel: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The first true branch wins. For example, an error arriving while `loadingMore` is
            // still true shows only the loading label, and the retry chip stays hidden until both
            // loading flags are false. If no branch matches, the column renders nothing, as with
            // empty items and a null availability.
            when {
                loading || loadingMore -> Text("加载中…", color = BiliColors.accentPink)
                error != null -> {
                    Text(error, color = BiliColors.brandRed)
                    CommentActionChip("重试", action = onRetry)
                }

                availability == CommentAvailability.DISABLED -> {
                    Text("评论已关闭", color = BiliColors.textSecondary)
                    CommentActionChip("刷新", action = onRefresh)
                }

                // `manual` changes only the chip text, and both labels call `onMore`. This check
                // comes before the empty check, so a page still pending hides the empty message.
                hasMore -> CommentActionChip(if (manual) "继续加载后续评论" else "继续加载", action = onMore)
                // The empty message needs availability to be exactly `AVAILABLE`. With empty items
                // and any other value, this and the final branch both fail.
                items.isEmpty() && availability == CommentAvailability.AVAILABLE -> {
                    Text(emptyLabel, color = BiliColors.textSecondary)
                    CommentActionChip("刷新", action = onRefresh)
                }

                items.isNotEmpty() -> Text("没有更多内容", color = BiliColors.textTertiary)
            }
        }
    }
}
