package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * A grid item's content held as an object: the inputs are fixed when it is built and the item
 * draws them with Content().
 */
internal interface LazyGridItemContent {
    @Composable
    fun LazyGridItemScope.Content()
}
