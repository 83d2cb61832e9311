/*
 * Pairs a video collection with an index into it.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.VideoCollection

data class CollectionSelection(val collection: VideoCollection, val index: Int)
