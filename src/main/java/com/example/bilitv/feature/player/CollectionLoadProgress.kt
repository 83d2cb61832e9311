/*
 * Progress of collection loading: loaded count, optional known total, active flag.
 */
package com.example.bilitv.feature.player

data class CollectionLoadProgress(
    val loadedCount: Int,
    val totalCount: Int?,
    val loading: Boolean
)
