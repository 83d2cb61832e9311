package com.example.bilitv.feature.mine

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors

// Grid item shown while the list is being refreshed.
internal val mineRefreshingItem: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        text = "正在刷新…",
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        color = BiliColors.textSecondary,
        fontSize = 14.sp,
    )
}
