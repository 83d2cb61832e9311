/*
 * Serializable quality choice pairing a numeric qn with a description and codec names.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class QualityOption(
    val qn: Int,
    val description: String,
    val codecs: List<String>
)
