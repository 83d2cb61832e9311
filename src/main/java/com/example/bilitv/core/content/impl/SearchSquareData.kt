/*
 * Deserializes the search square's trending section, which is null when absent.
 */
package com.example.bilitv.core.content.impl

import kotlinx.serialization.Serializable

@Serializable
internal data class SearchSquareData(
    val trending: SearchSquareTrending? = null
)
