/*
 * Holds filter and order condition lists, either of which decodes to null when its JSON key is
 * absent.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PgcConditionData(
    val filter: List<PgcConditionFilterDto>? = null,
    val order: List<PgcConditionOrderDto>? = null
)
