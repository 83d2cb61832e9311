/*
 * Shows the collection's videos in a horizontal lazy row whose card width comes from the enclosing
 * box. The item block is remembered against the collection, card width and navigation callback. It
 * uses the count-based items call, with index adapters for key and content type. Each slot renders
 * DetailRowItemContent.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.unit.dp

import com.example.bilitv.core.model.VideoCollection
import com.example.bilitv.core.model.VideoCollectionItem

import kotlin.comparisons.minOf

// Horizontal row of the collection's videos; cards are at most 260dp wide
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun BoxWithConstraintsScope.DetailRowContent(
    collection: VideoCollection,
    navigateWithFocus: (String) -> Unit
) {
    // A 200dp-wide box gives 200dp cards; any box of 260dp or more gives 260dp cards.
    val cardWidth = minOf(maxWidth, 260.dp)
    // When focus comes back into the row, it returns to the child that last held it.
    val modifier = Modifier.focusRestorer()
    val horizontalArrangement = Arrangement.spacedBy(10.dp)
    // The same block is kept across recompositions until one of the three inputs changes.
    val content: LazyListScope.() -> Unit = remember(collection, cardWidth, navigateWithFocus) {
        {
            val collectionItems = collection.items
            // Keying by id ties each item's lazy-list state to its video rather than to its
            // position.
            val key: (VideoCollectionItem) -> Any = { it.id }
            val contentType: (VideoCollectionItem) -> Any? = DetailRowNoContentType
            this.items(
                collectionItems.size,
                DetailRowKeyAt(key, collectionItems),
                DetailRowContentTypeAt(contentType, collectionItems)
            ) { index ->
                DetailRowItemContent(collectionItems, index, cardWidth, navigateWithFocus)
            }
        }
    }
    LazyRow(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        content = content
    )
}
