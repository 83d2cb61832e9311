/*
 * Draws one tab of a lazy category row as text that can be focused and clicked. It keeps the tab's
 * FocusRequester in the shared requesters map through CategoryFocusEffect, and saves focus memory
 * through CategoryFocusSaver. Clicks reach onSelect through CategoryClickAction. The selected tab
 * gets pink bold text on a raised background, and the focused tab gets a white border.
 */
package com.example.bilitv.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.ui.BiliColors

private class CategoryItemContent(
    private val items: List<HomeCategory>,
    private val selectedId: String,
    private val focusRoute: String,
    private val categories: List<HomeCategory>,
    private val rowState: LazyListState,
    private val onSelect: (String) -> Unit,
    private val requesters: SnapshotStateMap<String, FocusRequester>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items; otherwise items[i] throws.
        val category = items[i]
        // Keyed on the id, so a tab keeps its requester across recompositions and gets a new one
        // only when its id changes.
        val requester = remember(category.id) { FocusRequester() }
        // The effect keys are the id and the requester, so a change to either disposes the old map
        // entry and registers the new one. The effect object itself is remembered so it is not
        // rebuilt on every recomposition.
        DisposableEffect(
            category.id,
            requester,
            remember(category, requester) { CategoryFocusEffect(requesters, category, requester) },
        )
        // One source is shared by clickable and focusable, so focused tracks this item's own
        // focus.
        val interactionSource = remember { MutableInteractionSource() }
        val focused by interactionSource.collectIsFocusedAsState()
        // Selection is by id equality and is styled apart from focus, so a tab can look both
        // selected and focused.
        val selected = category.id == selectedId
        // The modifier order matters. Clip comes first, so the border and background are rounded.
        // focusRequester and onFocusChanged come before focusable, so they act on its focus
        // target. Padding comes last, so it sits inside the border.
        Text(
            text = category.name,
            color = if (selected) BiliColors.AccentPink else BiliColors.TextSecondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .border(
                    width = if (focused) 2.dp else 0.dp,
                    color = if (focused) Color.White else Color.Transparent,
                    shape = RoundedCornerShape(8.dp),
                )
                .background(if (selected) BiliColors.CardRaised else Color.Transparent)
                .focusRequester(requester)
                .onFocusChanged(
                    remember(focusRoute, category, categories, rowState) {
                        // Remembered on all four inputs, so the saver is rebuilt only when one of
                        // them changes.
                        CategoryFocusSaver(focusRoute, category, categories, rowState)
                    },
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = remember(onSelect, category) { CategoryClickAction(onSelect, category) },
                )
                .focusable(interactionSource = interactionSource)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}
