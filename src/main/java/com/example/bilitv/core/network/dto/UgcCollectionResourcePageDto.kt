/*
 * Serializable resource id and optional page; missing JSON fields become 0 and null.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UgcCollectionResourcePageDto(
    val id: Long = 0,
    val page: Int? = null
)
