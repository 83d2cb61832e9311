package com.example.bilitv.feature.detail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ActionButton(
  label: String,
  selected: Boolean,
  onClick: () -> Unit,
) {
  // Full-width, fixed-height rows with start-aligned labels keep long folder titles lined up down
  // the sheet.
  TvButton(
    label = label,
    selected = selected,
    onClick = onClick,
    modifier = Modifier.fillMaxWidth().height(74.dp),
    fontSize = 34.sp,
    labelAlign = Alignment.CenterStart,
  )
}
