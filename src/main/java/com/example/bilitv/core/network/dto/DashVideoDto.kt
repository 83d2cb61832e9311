package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * One DASH video stream; the keys are the camel-case ones the playurl reply carries.
 */
@Serializable
data class DashVideoDto(
    val id: Int = 0,
    val mimeType: String = "",
    val codecs: String = "",
    val bandwidth: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val frameRate: String? = null,
    val baseUrl: String = "",
    val backupUrl: List<String>? = null,
)
