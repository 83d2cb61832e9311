/*
 * Decodes an item whose id is read from the JSON key id_str; absent fields default to an empty
 * string or null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DynamicItemDto(
    @SerialName("id_str") val idStr: String = "",
    val type: String = "",
    val modules: DynamicModules? = null,
)
