package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * One choice of a filter dimension: keyword is the value sent back, name the label.
 */
@Serializable
data class PgcConditionValueDto(
    val keyword: String = "",
    val name: String = "",
)
