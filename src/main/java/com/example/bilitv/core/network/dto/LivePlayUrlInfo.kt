/*
 * Wraps an optional play URL, left null when the payload omits it.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LivePlayUrlInfo(
    val playurl: LivePlayUrl? = null
)
