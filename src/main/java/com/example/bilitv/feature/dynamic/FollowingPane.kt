/*
 * Draws the list of followed UPs for the video dynamic feed, in one of two layouts picked by
 * sideBySide: a 200dp-wide vertical column when true, or a full-width horizontal strip when false.
 * Both layouts build the same sequence of items: a fixed "all" entry, then one entry per followed
 * UP, then an optional loading entry and an optional error entry. Each followed UP's entry is
 * keyed by its mid. The caller owns the list state and both interaction sources, so they outlive
 * this composable. Selection and retry go through the view model, and opening a space goes through
 * onNavigate.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors

@Composable
internal fun FollowingPane(
    uiState: DynamicUiState,
    viewModel: DynamicViewModel,
    sideBySide: Boolean,
    upsListState: LazyListState,
    onNavigate: (String) -> Unit,
    spaceInteractionSource: MutableInteractionSource,
    upsRetryInteractionSource: MutableInteractionSource,
) {
    // The item parts read the state when they draw, so they take it as a State.
    val uiStateHolder = rememberUpdatedState(uiState)
    // Both branches pass the same upsListState, so the list's scroll index carries over when
    // sideBySide flips between the column and the row.
    if (sideBySide) {
        // 并排布局：竖向关注列表
        Column(
            modifier = Modifier
                .width(200.dp)
                .fillMaxHeight()
                .background(BiliColors.surface)
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "视频动态",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = BiliColors.textPrimary,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            Text(
                "关注",
                fontSize = 13.sp,
                color = BiliColors.textSecondary,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            // Given full width here, so it spans the 200dp column; in the horizontal header it
            // keeps its own default size.
            SelectedUpSpaceButton(
                uiState,
                spaceInteractionSource,
                onNavigate,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Fills whatever height is left below the header texts and the space button.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = upsListState,
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                // The "all" key is a fixed string, so this entry keeps its identity and scroll
                // anchor as the UP list below it grows or reloads.
                item(key = "all") {
                    // Vertical rows are item objects drawn through their Content member, while the
                    // horizontal strip uses separate composables for the same entries.
                    with(AllFollowingItem(viewModel, uiStateHolder)) { Content() }
                }
                // Lazy lists reject duplicate keys, so followingUps must not hold two UPs with the
                // same mid.
                items(uiState.followingUps, key = { it.mid }) { up ->
                    with(UpFollowingItem(up, viewModel, uiStateHolder)) { Content() }
                }
                // Loading and error are checked independently, so if both are set, both rows
                // appear, with loading above the error row.
                if (uiState.upsLoading) {
                    item(key = "ups_loading") { UpsLoadingItem() }
                }
                if (uiState.upsError != null) {
                    item(key = "ups_error") {
                        // Shares upsRetryInteractionSource with the horizontal retry chip, so
                        // focus and press state come from the caller.
                        FollowingPaneLoadFailedItem(upsRetryInteractionSource, viewModel)
                    }
                }
            }
        }
    } else {
        // 上下布局：横向关注列表
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(BiliColors.surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight takes all width the space button leaves, pushing the button to the
                // row's right edge.
                Text(
                    "视频动态 · 关注",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = BiliColors.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                SelectedUpSpaceButton(
                    uiState,
                    spaceInteractionSource,
                    onNavigate,
                )
            }
            // Bottom content padding leaves a gap under the chips, since this Column adds no
            // vertical padding of its own.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                state = upsListState,
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                item(key = "all") {
                    FollowingPaneAllUpsItem(viewModel, uiStateHolder)
                }
                items(uiState.followingUps, key = { it.mid }) { up ->
                    FollowingPaneUpItem(up, viewModel, uiStateHolder)
                }
                if (uiState.upsLoading) {
                    // Uses the chip variant because a full-width row would break the horizontal
                    // strip.
                    item(key = "ups_loading") { UpsLoadingChip() }
                }
                if (uiState.upsError != null) {
                    item(key = "ups_error") {
                        FollowingPaneRetryItem(upsRetryInteractionSource, viewModel)
                    }
                }
            }
        }
    }
}

/**
 * Loading row of the vertical UP list, sized like the load-failed row.
 */
@Composable
private fun UpsLoadingItem() {
    // The full width makes this row span the column like the UP rows above it.
    Text(
        text = "加载中...",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = BiliColors.textSecondary,
        fontSize = 12.sp,
    )
}

/**
 * Loading chip of the horizontal UP strip, sized like the retry chip.
 */
@Composable
private fun UpsLoadingChip() {
    // Without a width modifier, it takes only the width of its text, so it sits in the strip like
    // the other chips.
    Text(
        text = "加载中...",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        color = BiliColors.textSecondary,
        fontSize = 12.sp,
    )
}
