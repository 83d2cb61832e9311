/*
 * Serializable enum listing the two kinds a collection key can take.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class CreatorCollectionKind {
    SEASON,
    SERIES,
}
