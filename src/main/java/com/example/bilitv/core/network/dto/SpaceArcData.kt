/*
 * Holds an optional list and page, each null when absent from JSON.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SpaceArcData(
    val list: SpaceArcList? = null,
    val page: SpaceArcPage? = null
)
