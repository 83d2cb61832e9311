/*
 * Holds the play field for DynamicMajorArchive.stat as a String, with a default when the key is
 * absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class DynamicMajorStat(
    val play: String = "",
)
