/*
 * Draws one search suggestion as a full-width, rounded text row in a lazy list. The item at the
 * index is cast to SearchSuggestion, and its keyword is shown as the text. A click sends
 * SearchAction.SuggestionClicked with that keyword to the view model, and tvFocusable handles the
 * focus.
 */
package com.example.bilitv.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.model.SearchSuggestion
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.tvFocusable

class SuggestionItemContent(
    private val items: List<Any?>,
    private val viewModel: SearchViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as SearchSuggestion
        
            // Keyed on the keyword, so a row that shows a different suggestion gets a fresh
            // interaction source.
            val suggestionSource = remember(item.keyword) {
                MutableInteractionSource()
            }
        
            val text = item.keyword
        
            val color = BiliColors.textPrimary
        
            val fontSize = 16.sp
        
            // Clip comes before background, so the card color is drawn with rounded corners. The
            // padding added later sits inside this background.
            val modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(BiliColors.cardRaised)
        
            // Rebuilt only when the view model or item changes, and the lambda captures this
            // item's keyword.
            val onClick = remember(viewModel, item) {
                { viewModel.dispatch(SearchAction.SuggestionClicked(item.keyword)) }
            }
        Text(
            text = text,
            modifier = modifier
            .tvFocusable(
                interactionSource = suggestionSource,
                onClick = onClick,
            )
            .padding(16.dp),
            color = color,
            fontSize = fontSize,
        )
    }
}
