/*
 * Holds a setting id paired with a float value for previewing.
 */
package com.example.bilitv.feature.player

data class TvSettingPreview(
    val id: String,
    val value: Float,
)
