/*
 * One filter entry, where absent JSON keys decode to empty strings or null values.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PgcConditionFilterDto(
    val field: String = "",
    val name: String = "",
    val values: List<PgcConditionValueDto>? = null
)
