package com.example.bilitv.core.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Shared corner shapes: medium for cards and panels, pill for chips and small buttons. */
object BiliShapes {
    val medium = RoundedCornerShape(10.dp)
    val pill = RoundedCornerShape(percent = 50)
}
