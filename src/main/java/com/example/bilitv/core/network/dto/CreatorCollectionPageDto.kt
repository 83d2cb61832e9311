/*
 * Carries pagination for a creator collection decoded from JSON; any key that is missing leaves
 * its field null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The page_num/page_size keys and the num/size keys decode into separate properties, and neither
 * pair is derived from the other.
 */
@Serializable
data class CreatorCollectionPageDto(
    @SerialName("page_num") val pageNumber: Int? = null,
    @SerialName("page_size") val pageSize: Int? = null,
    val num: Int? = null,
    val size: Int? = null,
    val total: Long? = null,
)
