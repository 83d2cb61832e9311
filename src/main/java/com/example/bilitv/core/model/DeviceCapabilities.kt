/*
 * Records SDK level, memory, low-RAM state and support flags for 4K AVC and HEVC, AV1 and
 * recognizer intents.
 */
package com.example.bilitv.core.model

data class DeviceCapabilities(
    val sdkInt: Int,
    val totalMemoryBytes: Long,
    val lowRam: Boolean,
    val supportsAvc4k: Boolean,
    val supportsHevc4k: Boolean,
    val supportsAv1: Boolean,
    val supportsRecognizerIntent: Boolean,
)
