/*
 * Gives each leveling mode a display label and a targetGainMb, zero for OFF.
 */
package com.example.bilitv.core.model

enum class AudioLevelingMode(val label: String, val targetGainMb: Int) {
    OFF("关闭", 0),
    LIGHT("轻", 300),
    STANDARD("标准", 600)
}
