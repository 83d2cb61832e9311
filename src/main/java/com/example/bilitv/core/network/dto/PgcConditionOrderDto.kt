package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * One sort order: field is the order value as text, sort the allowed directions, e.g. "0,1".
 */
@Serializable
data class PgcConditionOrderDto(
    val field: String = "",
    val name: String = "",
    val sort: String = "",
)
