/*
 * Names the two directions a seek can move along the timeline.
 */
package com.example.bilitv.feature.player

enum class SeekDirection {
    BACKWARD,
    FORWARD
}
