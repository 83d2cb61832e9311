/*
 * Grid item composable that shows the current load error with a retry hint as a focusable pink
 * row. Clicking the row dispatches Retry to the view model.
 */
package com.example.bilitv.feature.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.tvFocusable

internal class RetryErrorText(
    private val retryInteractionSource: MutableInteractionSource,
    private val viewModel: HomeViewModel,
    private val uiState: State<HomeUiState>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) = with(scope) {
        // A null, empty or blank error falls back to the generic failure text. For example, an
        // error of "  " shows the fallback instead of an empty prefix before the separator.
        val msg = uiState.value.error?.takeIf { it.isNotBlank() } ?: "加载失败"
        // The click lambda is remembered per viewModel, so recomposing for a new error message
        // reuses the same handler.
        Text(
            text = "$msg · 按确认重试",
            color = BiliColors.accentPink,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .tvFocusable(
                    interactionSource = retryInteractionSource,
                    onClick = remember(viewModel) {
                        { viewModel.dispatch(HomeAction.Retry) }
                    }
                )
                .padding(horizontal = 14.dp, vertical = 10.dp)
        )
    }
}
