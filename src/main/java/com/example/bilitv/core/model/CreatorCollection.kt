/*
 * Serializable record of one creator collection, keyed by kind and id; videoCount defaults to null
 * when unset.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatorCollection(
    val key: CreatorCollectionId,
    val name: String,
    val coverUrl: String,
    val description: String,
    val videoCount: Long? = null,
)
