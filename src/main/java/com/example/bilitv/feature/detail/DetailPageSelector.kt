/*
 * Builds a titled, horizontally scrolling row with one button per page of a video detail. Each
 * button's click handler comes from playNavigation, given the detail, the page and
 * navigateWithFocus.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.model.VideoDetail
import com.example.bilitv.core.ui.BiliColors

internal class DetailPageSelector(
    private val detail: VideoDetail,
    private val navigateWithFocus: (String) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun invoke(p1: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "选择分 P",
                color = BiliColors.textPrimary,
                fontSize = 16.sp
            )
            // focusRestorer sends D-pad focus back to the last focused page button when focus
            // re-enters the row, rather than to the first button.
            LazyRow(
                modifier = Modifier.focusRestorer(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by cid keeps each item's identity and focus tied to its page across
                // updates; two pages with the same cid would make LazyRow throw.
                itemsIndexed(
                    detail.pages,
                    key = { _, page -> page.cid }
                ) { _, page ->
                    val pageLabel = page.title.ifBlank { "未命名" }
                    ActionButton(
                        "P${page.page} · $pageLabel",
                        checked = false,
                        onClick = remember(navigateWithFocus, detail, page) {
                            playNavigation(detail, page, navigateWithFocus)
                        }
                    )
                }
            }
        }
    }
}
