package com.example.bilitv.feature.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** List row for one keyword chip: selecting searches the keyword, deleting removes it from the recent list. */
fun searchKeywordItemContent(
    items: List<String>,
    viewModel: SearchViewModel
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val keyword = items[index]
    SearchKeywordChip(
        text = keyword,
        onClick = SubmitKeywordAction(viewModel, keyword),
        onDelete = DeleteKeywordAction(viewModel, keyword)
    )
}
