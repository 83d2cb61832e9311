/*
 * Pairs a quality number qn with its text label; missing fields take defaults.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LiveQualityDescription(
    val qn: Int = 0,
    val desc: String = ""
)
