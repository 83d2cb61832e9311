/*
 * Converts a Media3 Format into PlaybackVideoInputFormat, turning non-positive or non-finite
 * values into null. It also computes the displayed aspect ratio from the frame size, the pixel
 * shape and the rotation.
 */
@file:JvmName("PlaybackVideoInputFormatKt")

package com.example.bilitv.core.player

import androidx.media3.common.Format

internal fun Format.toPlaybackVideoInputFormat(): PlaybackVideoInputFormat =
    PlaybackVideoInputFormat(
        sampleMimeType = sampleMimeType,
        codecs = codecs,
        width = width.takeIf { it > 0 },
        height = height.takeIf { it > 0 },
        frameRate = frameRate.takeIf { !it.isInfinite() && !it.isNaN() && it > 0f },
        bitrate = averageBitrate.takeIf { it > 0 },
        displayAspectRatio = resolveVideoAspectRatio(
            width = width.takeIf { it > 0 },
            height = height.takeIf { it > 0 },
            pixelWidthHeightRatio = pixelWidthHeightRatio,
            rotationDegrees = rotationDegrees,
        ),
    )

internal fun resolveVideoAspectRatio(
    width: Int?,
    height: Int?,
    pixelWidthHeightRatio: Float,
    rotationDegrees: Int,
): Float? {
    if (width == null || width <= 0) {
        return null
    }
    if (height == null || height <= 0) {
        return null
    }
    if (pixelWidthHeightRatio.isInfinite() || pixelWidthHeightRatio.isNaN() || pixelWidthHeightRatio <= 0f) {
        return null
    }
    // Example: 1440x1080 with a pixel ratio of 4/3 gives 1920/1080, about 1.78.
    val baseAspectRatio = width * pixelWidthHeightRatio / height.toFloat()
    // Quarter turns swap width and height, so 1.78 becomes 0.5625. Kotlin's % keeps the sign, so
    // -90 and 270 both match while 180 does not.
    val displayAspectRatio = if (rotationDegrees % 180 == 90 || rotationDegrees % 180 == -90) {
        1f / baseAspectRatio
    } else {
        baseAspectRatio
    }
    return displayAspectRatio.takeIf { candidate ->
        !candidate.isInfinite() && !candidate.isNaN() && candidate > 0f
    }
}
