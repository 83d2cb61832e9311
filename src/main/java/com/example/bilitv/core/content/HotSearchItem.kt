/*
 * Hot search entry pairing a keyword with a display name, an icon and a Long heat score.
 */
package com.example.bilitv.core.content

data class HotSearchItem(
    val keyword: String,
    val showName: String,
    val icon: String,
    val heatScore: Long,
)
