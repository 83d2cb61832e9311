/*
 * Flags whether comments are available, serialized by constant name.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class CommentAvailability {
    AVAILABLE,
    DISABLED
}
