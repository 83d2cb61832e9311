/*
 * Serializable sort choices for a creator's videos, each holding a fixed apiOrder string.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class CreatorVideoOrder(
    val apiOrder: String,
) {
    LATEST("pubdate"),
    MOST_PLAYED("click"),
    MOST_FAVORITED("stow"),
}
