/*
 * Renders one comment card inside an indexed lazy list and links it to shared focus and navigation
 * state. Each item registers its `FocusRequester` in the shared `requesters` map under the comment
 * key, so other code can move focus to a given card by key. Focus changes, creator clicks and
 * reply clicks all receive a `SaveCommentPositionAction` built from the route, key, index and list
 * state.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import com.example.bilitv.core.model.VideoComment

private class ItemsIndexedItemContent(
    private val items: List<VideoComment>,
    private val route: String,
    private val listState: LazyListState,
    private val onNavigate: (VideoComment) -> Unit,
    private val onThread: ((VideoComment) -> Unit)?,
    private val requesters: SnapshotStateMap<String, FocusRequester>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val comment = items[index]
        val key = commentKey(comment)
        // The requester is keyed on the comment, so a slot reused for another comment gets a fresh
        // requester instead of inheriting the old one.
        val requester = remember(key) { FocusRequester() }
        DisposableEffect(route, key, requester) {
            requesters[key] = requester
            // The two-argument `remove` deletes the entry only while it still maps to this
            // requester. A newer registration under the same key therefore survives this item's
            // disposal.
            onDispose { requesters.remove(key, requester) }
        }
        val restore = remember(route, key, index, listState) {
            SaveCommentPositionAction(route, key, index, listState)
        }
        // A `rootId` of 0 marks a top-level comment, and any other value is labelled as a reply.
        val role = if (comment.rootId == 0L) "主评论" else "回复"
        CommentCard(
            comment = comment,
            meta = role,
            modifier = Modifier
                .focusRequester(requester)
                .onFocusChanged(remember(restore) { FocusSaveHandler(restore) }),
            onCreatorClick = remember(restore, comment, onNavigate) {
                OpenCommentAction(restore, onNavigate, comment)
            },
            onRepliesClick = onThread?.let { handler -> remember(restore, handler, comment) {
                OpenCommentAction(restore, handler, comment)
            } },
        )
    }
}
