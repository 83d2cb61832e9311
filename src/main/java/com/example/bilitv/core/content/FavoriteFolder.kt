/*
 * Folder record with id, title and media count; containsVideo defaults to null.
 */
package com.example.bilitv.core.content

data class FavoriteFolder(
    val id: Long,
    val title: String,
    val mediaCount: Int,
    val containsVideo: Boolean? = null,
)
