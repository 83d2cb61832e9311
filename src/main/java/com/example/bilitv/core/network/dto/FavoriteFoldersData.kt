/*
 * Pairs a folder count with a list of FavoriteFolderDto entries decoded from JSON.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * An absent list key gives an empty list, but an explicit JSON null stays null.
 */
@Serializable
data class FavoriteFoldersData(
    val count: Int = 0,
    val list: List<FavoriteFolderDto>? = emptyList(),
)
