/*
 * Holds one archive record decoded from JSON by kotlinx.serialization.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to empty or zero; the JSON key desc fills description.
 */
@Serializable
data class DynamicModuleArchive(
    val bvid: String = "",
    val title: String = "",
    val cover: String = "",
    val duration: Long = 0,
    val pubdate: Long = 0,
    @SerialName("desc") val description: String = ""
)
