/*
 * Serializable key for a collection; data-class equality requires both kind and id to match.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatorCollectionId(
    val kind: CreatorCollectionKind,
    val id: Long,
)
