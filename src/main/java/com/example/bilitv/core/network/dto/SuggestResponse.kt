package com.example.bilitv.core.network.dto

import com.example.bilitv.core.api.BusinessCodeResponse
import kotlinx.serialization.Serializable

/**
 * Reply of the search host's suggest endpoint; suggestions are result.tag.
 */
@Serializable
data class SuggestResponse(
    override val code: Int = 0,
    override val message: String = "",
    val result: SuggestResult? = null,
) : BusinessCodeResponse

@Serializable
data class SuggestResult(
    val tag: List<SuggestTag> = emptyList(),
)

/**
 * value is the suggested keyword.
 */
@Serializable
data class SuggestTag(
    val value: String = "",
    val type: String = "",
)
