/*
 * Shows a full-width "加载失败，点击重试" line for when the UP list fails to load. Activating it dispatches
 * RetryUps to the view model. The caller owns the interaction source, and this line passes it to
 * tvFocusable together with the click handler.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.tvFocusable

/**
 * UP 列表加载失败项：显示"加载失败，点击重试"；点击触发 RetryUps。
 */
@Composable
internal fun LazyItemScope.FollowingPaneLoadFailedItem(
    upsRetryInteractionSource: MutableInteractionSource,
    viewModel: DynamicViewModel,
) {
    // fillMaxWidth comes before tvFocusable and padding comes after it. So the focusable area
    // spans the whole row, and the 10 dp vertical padding lies inside that area.
    Text(
        text = "加载失败，点击重试",
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusable(
                interactionSource = upsRetryInteractionSource,
                onClick = { viewModel.dispatch(DynamicAction.RetryUps) },
                cornerRadius = 4.dp,
            )
            .padding(vertical = 10.dp),
        color = BiliColors.brandRed,
        fontSize = 12.sp,
    )
}
