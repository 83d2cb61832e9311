/*
 * Like, coin and favorite state; no defaults, so decoding needs all three fields.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveRelationData(
    val like: Boolean,
    val coin: Int,
    val favorite: Boolean,
)
