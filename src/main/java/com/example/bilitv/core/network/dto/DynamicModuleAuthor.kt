/*
 * Holds one author record decoded from JSON by kotlinx.serialization.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The key pub_ts fills publishedAtEpochSeconds; absent keys give empty or zero.
 */
@Serializable
data class DynamicModuleAuthor(
    val name: String = "",
    val face: String = "",
    @SerialName("pub_ts") val publishedAtEpochSeconds: Long = 0
)
