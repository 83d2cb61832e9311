/*
 * Maps the JSON key index_show onto the indexShow property.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BangumiNewEp(
    @SerialName("index_show") val indexShow: String = "",
)
