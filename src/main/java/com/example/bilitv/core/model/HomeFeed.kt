/*
 * Serializable feed that holds its sections as an ordered list.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HomeFeed(
    val sections: List<HomeSection>
)
