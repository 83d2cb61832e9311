/*
 * Serializable owner record; a missing name, face or mid decodes as empty or zero.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApiOwner(
    val name: String = "",
    val face: String = "",
    val mid: Long = 0
)
