package com.example.bilitv.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One row of TvKeywordRulesPage: a rule (removed on click) or one of the fixed action rows. */
@Composable
internal fun KeywordRuleItem(
    rows: List<Pair<String, String>>,
    focused: Int,
    onClick: (Int) -> Unit,
    index: Int,
    row: Pair<String, String>,
) {
    val isFocused = index == focused
    Text(
        row.second,
        color = if (row.first.startsWith("word:") || isFocused) Color.White else Color(0xFFCCCCCC),
        fontSize = 16.sp,
        maxLines = 1,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (isFocused) Color.White.copy(.16f) else Color.Transparent)
            .clickable { onClick(index) }
            .padding(vertical = 13.dp, horizontal = 14.dp),
    )
}
