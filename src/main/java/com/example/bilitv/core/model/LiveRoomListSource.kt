/*
 * Serializable enum with two values telling which kind of source a live room list came from.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name by default, so renaming a constant changes the stored value.
 */
@Serializable
enum class LiveRoomListSource {
    RECOMMENDATION_SNAPSHOT,
    AREA_PAGE
}
