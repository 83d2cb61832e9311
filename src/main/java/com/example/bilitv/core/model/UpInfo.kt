/*
 * Serializable record holding a numeric mid, a name, and a face string that defaults to empty when
 * absent.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UpInfo(
    val mid: Long,
    val name: String,
    val face: String = ""
)
