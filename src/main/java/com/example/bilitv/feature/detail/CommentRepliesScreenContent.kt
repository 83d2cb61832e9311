/*
 * Builds the top of the comment replies screen. It shows an optional title, then a bold heading,
 * then the root comment card, and ends with a bold replies heading. The root card is opened
 * through the creator route. Before it leaves, it records the list position.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.model.CommentAvailability
import com.example.bilitv.core.ui.BiliColors

@Composable
internal fun CommentRepliesScreenContent(
    title: String,
    current: CommentRepliesUiState,
    listState: LazyListState,
    route: String,
    onNavigate: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (title.isNotBlank()) Text(title, color = BiliColors.textSecondary, fontSize = 16.sp)
        Text("原评论", color = BiliColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // When comments are DISABLED, both the root card and its fallback text are skipped, but
        // the replies heading below is still drawn.
        if (current.availability != CommentAvailability.DISABLED) {
            // A null root shows a short placeholder line in place of the card.
            current.root?.let { root ->
                val openCreator: () -> Unit = remember(route, listState, root, onNavigate) { {
                    // The position is saved with a null item key and a null index before
                    // navigating. This records where the list was before the creator route opens.
                    saveCommentPosition(route, null, null, listState)
                    // If commentCreatorRoute returns null, nothing navigates, but the position has
                    // already been saved.
                    commentCreatorRoute(root)?.let(onNavigate)
                } }
                CommentCard(root, "主评论", onCreatorClick = openCreator)
            } ?: Text("原评论暂未返回", color = BiliColors.textTertiary, fontSize = 13.sp)
        }
        // A count of 12 gives "回复 12". A null or negative count, such as -1, gives the bare label.
        Text(
            current.totalCount?.takeIf { it >= 0 }?.let { "回复 $it" } ?: "回复",
            color = BiliColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
