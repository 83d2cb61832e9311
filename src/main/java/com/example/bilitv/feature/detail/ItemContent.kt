/*
 * Renders detail-screen rows: a lazy column of favorite-folder buttons labelled with each folder's
 * title and membership state, and a list extension adding one pink hashtag label per tag.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.example.bilitv.core.content.FavoriteFolder
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import com.example.bilitv.core.ui.BiliColors

@Composable
private fun ActionSheet(
  folders: List<FavoriteFolder>,
) {
  var pendingId by androidx.compose.runtime.remember { mutableStateOf(-1L) }
  LazyColumn(
    contentPadding = PaddingValues(horizontal = 28.dp, vertical = 16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // Keying by id ties each row's state to its folder across reorders, and LazyColumn throws if
    // two folders share an id.
    items(folders, key = { it.id }) { folder ->
      val label =
        "${folder.title} · " +
          when (folder.containsVideo) {
            true -> "已在此夹"
            false -> "未在此夹"
            // Null gets its own label, so unverified membership reads differently from a confirmed
            // absence.
            null -> "关系未核实"
          }
      // Only a confirmed true checks the button; false and null both leave it unchecked.
      ActionButton(label, checked = folder.containsVideo == true) {
        pendingId = folder.id
      }
    }
  }
}

/** One "#tag" label per tag. */
internal fun LazyListScope.tagItems(tags: List<String>) {
    // These rows have no key, so they are tracked by position.
    items(tags) { tag ->
        Text(text = "#$tag", color = BiliColors.AccentPink, fontSize = 12.sp)
    }
}
