/*
 * Renders the collection block of the detail page inside a lazy list item: headings and counts, a
 * horizontal row of action entries, then the collection's items. The action row depends on which
 * collection entries match the current video by both aid and bvid. Those matches produce either
 * one player entry per matching page or a single collection-play entry, plus an optional
 * creator-collection entry. Routes come from route builders that may return null, and any entry
 * whose route is null is left out. Every action composable is invoked with the enclosing
 * LazyItemScope.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.CreatorCollectionKind
import com.example.bilitv.core.model.VideoCollection
import com.example.bilitv.core.model.VideoDetail
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.creatorCollectionRoute
import com.example.bilitv.core.ui.videoCollectionPlayerRoute

/**
 * Collection block of the detail page: title, loaded count, a row of player / creator
 * collection entries and the row of collection items.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun LazyItemScope.CollectionSection(
    collection: VideoCollection,
    detail: VideoDetail,
    navigateWithFocus: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "视频合集 · ${collection.title.ifBlank { "未命名合集" }}",
            color = BiliColors.TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // When totalCount is null the second wording is used; for example, 20 loaded items of 45
        // give the first wording with 20 / 45.
        Text(
            text = collection.totalCount?.let { total -> "已加载 ${collection.items.size} / $total 项" }
                ?: "已加载 ${collection.items.size} 项，总数未提供",
            color = BiliColors.TextSecondary,
            fontSize = 13.sp,
        )
        // This note and the one below the action row are mutually exclusive, both keyed on
        // isComplete.
        if (collection.isComplete) {
            Text(
                text = "连播使用合集条目指定的分 P。",
                color = BiliColors.TextTertiary,
                fontSize = 13.sp,
            )
        }

        // focusRestorer returns focus to the last focused entry when D-pad focus re-enters the
        // row.
        LazyRow(
            modifier = Modifier.focusRestorer(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val playerItems = collection.items.filter { it.video.aid == detail.aid && it.video.bvid == detail.bvid }
            if (playerItems.size > 1) {
                // The current video appears several times: one player entry per matching page.
                playerItems.distinctBy { it.cid }.forEach { playerItem ->
                    val page = detail.pages.singleOrNull { it.cid == playerItem.cid } ?: return@forEach
                    val route = videoCollectionPlayerRoute(playerItem.video.bvid, page.cid) ?: return@forEach
                    item(key = "play:${playerItem.cid}") {
                        PageActionItem(page = page, navigateWithFocus = navigateWithFocus, route = route)(this)
                    }
                }
            } else {
                val currentPlayerItem = playerItems.firstOrNull()
                // With exactly one match, its cid is passed; with no match, or when that route is
                // null, the route is built from detail.bvid alone.
                val route = currentPlayerItem?.let {
                    videoCollectionPlayerRoute(it.video.bvid, it.cid)
                } ?: videoCollectionPlayerRoute(detail.bvid)
                if (route != null) {
                    item {
                        CollectionActionItem(
                            collection = collection,
                            navigateWithFocus = navigateWithFocus,
                            route = route,
                        )(this)
                    }
                }
            }
            // The collection id is always wrapped as the SEASON kind.
            val creatorRoute = creatorCollectionRoute(
                collection.ownerMid,
                CreatorCollectionId(CreatorCollectionKind.SEASON, collection.id),
                collection.title,
            )
            if (creatorRoute != null) {
                item {
                    ViewCollectionItem(navigateWithFocus = navigateWithFocus, route = creatorRoute)(this)
                }
            }
        }
        if (!collection.isComplete) {
            Text(
                text = "连播前会加载完整目录；加载失败可重试，不会以部分目录开始连播。",
                color = BiliColors.TextTertiary,
                fontSize = 13.sp,
            )
        }

        // DetailRowContent is composed within a full-width constraints scope.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            DetailRowContent(collection = collection, navigateWithFocus = navigateWithFocus)
        }
    }
}
