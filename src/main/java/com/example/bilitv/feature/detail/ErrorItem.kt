/*
 * Shows the detail state's error message as 14sp brand-red text.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.ui.BiliColors

@Composable
internal fun LazyItemScope.ErrorItem(
    uiState: State<DetailUiState>,
) {
    // A null error becomes an empty string through orEmpty, so the item renders blank rather than
    // failing.
    Text(
        text = uiState.value.error.orEmpty(),
        color = BiliColors.brandRed,
        fontSize = 14.sp,
    )
}
