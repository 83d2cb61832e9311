/*
 * Holds the decoded vlist array of SpaceArcItem entries, and a missing key yields an empty list.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SpaceArcList(
    val vlist: List<SpaceArcItem> = emptyList(),
)
