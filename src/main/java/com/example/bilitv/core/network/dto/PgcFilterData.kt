/*
 * Wraps decoded filter results; a missing list decodes as empty.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PgcFilterData(
    val list: List<PgcFilterItem> = emptyList(),
)
/**
 * Filter entries share the shape of PgcIndexCardDto.
 */
typealias PgcFilterItem = PgcIndexCardDto
