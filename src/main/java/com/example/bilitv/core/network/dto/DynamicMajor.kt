/*
 * Holds an optional archive, which decodes to null when the JSON omits it.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class DynamicMajor(
    val archive: DynamicMajorArchive? = null,
)
