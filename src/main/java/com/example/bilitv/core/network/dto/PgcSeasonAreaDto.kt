/*
 * Deserializes one area entry, keeping only its name; an absent name decodes as an empty string.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PgcSeasonAreaDto(val name: String = "")
