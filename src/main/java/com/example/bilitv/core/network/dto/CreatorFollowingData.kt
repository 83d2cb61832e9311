/*
 * Requires an attribute integer, which has no default, so decoding fails when that key is missing.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreatorFollowingData(
    val attribute: Int
)
