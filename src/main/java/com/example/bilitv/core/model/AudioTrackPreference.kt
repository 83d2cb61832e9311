/*
 * Lists three audio track preferences, each with the label shown for it.
 */
package com.example.bilitv.core.model

enum class AudioTrackPreference(val label: String) {
    AUTO("自动"),
    COMPATIBILITY("兼容优先"),
    HIGH_QUALITY("高音质优先")
}
