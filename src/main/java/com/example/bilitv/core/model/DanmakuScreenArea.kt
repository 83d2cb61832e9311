/*
 * Converts screen-area percentage settings into display labels and float fractions.
 */
package com.example.bilitv.core.model

object DanmakuScreenArea {
    const val EIGHTH = 12

    val choices: List<Pair<Int, String>> = listOf(
        EIGHTH to "顶部 1/8",
        25 to "顶部 1/4",
        50 to "顶部 1/2",
        75 to "顶部 3/4",
        100 to "全屏",
    )

    /**
     * EIGHTH (12) maps to exactly 0.125 rather than 0.12; other values clamp to 12..100, so 30
     * gives 0.3.
     */
    fun fraction(value: Int): Float {
        if (value == EIGHTH) return 0.125f
        return value.coerceIn(EIGHTH, 100) / 100f
    }

    fun label(value: Int): String =
        choices.firstOrNull { it.first == value }?.second ?: "顶部 $value%"
}
