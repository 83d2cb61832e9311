/*
 * Selectable aspect ratios, each with a display label; AUTO has a null ratio, while the others
 * store width divided by height.
 */
package com.example.bilitv.core.model

enum class VideoAspectRatio(val label: String, val ratio: Float?) {
    AUTO("自动", null),
    RATIO_4_3("4:3", 4f / 3f),
    RATIO_16_9("16:9", 16f / 9f);
}
