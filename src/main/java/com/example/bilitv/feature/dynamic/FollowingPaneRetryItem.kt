/*
 * Shows a compact "加载失败，重试" label that dispatches RetryUps when activated. It uses an interaction
 * source supplied by the caller.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.tvFocusable

/**
 * UP 列表重试项："加载失败，重试"。点击 dispatch RetryUps。
 */
@Composable
internal fun LazyItemScope.FollowingPaneRetryItem(
    upsRetryInteractionSource: MutableInteractionSource,
    viewModel: DynamicViewModel,
) {
    // No width modifier is set here, so the label is only as wide as its text plus 12 dp on each
    // side. Because padding follows tvFocusable, that padding falls inside the focusable area.
    Text(
        text = "加载失败，重试",
        modifier = Modifier
            .tvFocusable(
                interactionSource = upsRetryInteractionSource,
                onClick = { viewModel.dispatch(DynamicAction.RetryUps) },
                cornerRadius = 4.dp,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = BiliColors.brandRed,
        fontSize = 12.sp,
    )
}
