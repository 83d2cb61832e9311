/*
 * Holds one video entry of a collection as decoded from JSON by kotlinx.serialization, with its
 * per-page list, owner and counters nested as their own DTOs.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A field missing from the JSON falls back to its default, so a sparse entry still decodes; the
 * keys bv_id and cnt_info map to bvid and counters.
 */
@Serializable
data class UgcCollectionResourceDto(
    val id: Long = 0,
    @SerialName("bv_id") val bvid: String = "",
    val index: Int? = null,
    val type: Int? = null,
    val title: String = "",
    val cover: String = "",
    val duration: Long = 0,
    val pubtime: Long = 0,
    val page: Int? = null,
    val pages: List<UgcCollectionResourcePageDto>? = null,
    val upper: ApiOwner? = null,
    @SerialName("cnt_info") val counters: UgcCollectionResourceCountersDto? = null,
)
