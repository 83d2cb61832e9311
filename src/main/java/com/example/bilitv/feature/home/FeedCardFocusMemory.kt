/*
 * Focus listener for a feed card that saves a FocusMemory to FocusMemoryStore each time the card
 * gains focus. The snapshot holds the section id, bvid, card index, current time and the feed
 * list's first visible item and offset.
 */
package com.example.bilitv.feature.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusState
import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.model.HomeSection
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.FocusMemoryStore

internal class FeedCardFocusMemory(
    private val focusRoute: String,
    private val section: HomeSection,
    private val card: VideoCard,
    private val cardIndex: Int,
    private val feedListState: LazyListState
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Only focus gain triggers a save, and losing focus writes nothing.
        if (state.isFocused) {
            // The scroll anchor is read from feedListState when focus lands, not when the listener
            // was created.
            FocusMemoryStore.save(
                FocusMemory(
                    route = focusRoute,
                    sectionId = section.id,
                    itemId = card.bvid,
                    index = cardIndex,
                    savedAtEpochMs = System.currentTimeMillis(),
                    scrollAnchorIndex = feedListState.firstVisibleItemIndex,
                    scrollAnchorOffsetPx = feedListState.firstVisibleItemScrollOffset
                )
            )
        }
    }
}
