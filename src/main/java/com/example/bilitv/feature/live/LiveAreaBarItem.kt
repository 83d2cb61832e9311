/*
 * Renders one entry of a lazy list of area names as a focusable text item: the entry equal to
 * selected gets the accent color, bold weight and a raised background, gaining focus reports the
 * entry through onFocus, and a click reports it through onSelect.
 */
package com.example.bilitv.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.tvFocusable

private class LiveAreaBarItem(
    private val items: List<String>,
    private val selected: String?,
    private val onFocus: (String) -> Unit,
    private val onSelect: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Compares by string value, so every duplicate of the selected name is highlighted, and a
        // null selected highlights nothing.
        val isSelected = item == selected
        // Keyed on the item text, so the interaction source is recreated when a different name
        // lands at this index.
        val interactionSource = remember(item) { MutableInteractionSource() }
        // onFocusChanged comes before tvFocusable so it sees that modifier's focus state;
        // background comes before padding so the highlight fills the padded area.
        Text(
            item,
            color = if (isSelected) BiliColors.AccentPink else BiliColors.TextSecondary,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier
                .onFocusChanged { state ->
                    if (state.isFocused) onFocus(item)
                }
                .tvFocusable(
                    interactionSource = interactionSource,
                    onClick = { onSelect(item) },
                )
                .background(if (isSelected) BiliColors.CardRaised else Color.Transparent)
                .padding(horizontal = 14.dp, vertical = 7.dp),
        )
    }
}
