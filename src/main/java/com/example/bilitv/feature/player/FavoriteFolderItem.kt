/*
 * Draws one row of the favorite-folder picker for a given list index, showing the folder title and
 * its video count. The row looks highlighted when its index equals selectedIndex. A click, unless
 * an action is in progress, reports the index and then the folder id to the two callbacks.
 */
package com.example.bilitv.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.content.FavoriteFolder
import com.example.bilitv.core.ui.BiliColors

internal class FavoriteFolderItem(
    private val folders: List<FavoriteFolder>,
    private val selectedIndex: Int,
    private val actionInProgress: Boolean,
    private val onSelectedIndex: (Int) -> Unit,
    private val onSelect: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes the list directly, so the caller must pass an index within folders' bounds;
        // there is no check here.
        val folder = folders[index]
        // This one flag drives the border width and colour, the background and, below, the title's
        // colour and weight, so a selected row differs in all four.
        val selected = index == selectedIndex
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) Color.White else Color(0xFF45454B),
                    shape = RoundedCornerShape(8.dp),
                )
                .background(if (selected) BiliColors.cardFocused else BiliColors.cardRaised)
                .clickable(enabled = !actionInProgress) { onSelectedIndex(index); onSelect(folder.id) }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the width the count text does not use, which keeps
            // the count at the row's end; maxLines = 1 stops a long title from making the row
            // taller.
            Text(
                folder.title,
                modifier = Modifier.weight(1f),
                color = if (index == selectedIndex) BiliColors.textPrimary else BiliColors.textSecondary,
                fontSize = 15.sp,
                fontWeight = if (index == selectedIndex) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
            )
            // Always shown in the tertiary colour whether or not the row is selected.
            Text("${folder.mediaCount} 个视频", color = BiliColors.textTertiary, fontSize = 13.sp)
        }
    }
}
