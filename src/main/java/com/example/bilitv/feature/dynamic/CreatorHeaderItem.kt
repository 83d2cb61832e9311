/*
 * Grid item that renders a creator's space header: the profile block, follow controls, a tab row
 * and, on the videos tab, the sort-order chips with status lines. It takes every value through its
 * constructor and holds no state of its own. User actions go out as UpSpaceAction values through
 * dispatch, and the updated UpSpaceUiState comes back in as a new instance of this item.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.model.CreatorVideoOrder
import com.example.bilitv.core.ui.BiliColors

internal class CreatorHeaderItem(
    private val state: UpSpaceUiState,
    private val name: String,
    private val faceUrl: String,
    private val description: String,
    private val followerCount: Long,
    private val videoCount: Long,
    private val dispatch: (UpSpaceAction) -> Unit
) : LazyGridItemContent {
    @Composable
    override fun LazyGridItemScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            CreatorProfileHeader(
                state = state,
                name = name,
                faceUrl = faceUrl,
                description = description,
                followerCount = followerCount,
                videoCount = videoCount,
                dispatch = dispatch
            )
            // Follow controls get only the creator's mid, not the rest of the UI state.
            CreatorFollowControls(state.mid)
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    VideosTabItem(
                        state = state,
                        dispatch = dispatch
                    )
                }
                item {
                    CollectionsTabItem(state, dispatch)
                }
            }
            // Order chips and order status lines appear only on the VIDEOS tab; the collections
            // tab shows just the profile and tab row.
            if (state.tab == UpSpaceTab.VIDEOS) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per CreatorVideoOrder entry, keyed by the enum name so each row
                    // item keeps a unique, stable key.
                    for (order in CreatorVideoOrder.entries) {
                        item(key = order.name) {
                            CreatorOrderItem(
                                order = order,
                                state = state,
                                dispatch = dispatch
                            )
                        }
                    }
                }
                // Shows the committed order from state.order, which stays unchanged while a switch
                // is pending or after one fails.
                Text(
                    text = "当前列表：${creatorOrderLabel(state.order)}",
                    color = BiliColors.textSecondary,
                    fontSize = 13.sp
                )
                // pendingOrder and failedOrder are checked independently, so both lines can show
                // at once if both are set.
                state.pendingOrder?.let { pending ->
                    Text("正在加载：${creatorOrderLabel(pending)}", color = BiliColors.accentPink, fontSize = 13.sp)
                }
                state.failedOrder?.let { failed ->
                    Text("切换至“${creatorOrderLabel(failed)}”失败，当前顺序已保留", color = BiliColors.brandRed, fontSize = 13.sp)
                }
            }
        }
    }
}
