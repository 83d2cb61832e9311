/*
 * Turns a per-card key function into an index-based key lookup over one fixed list of cards.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoCard

class RelatedItemKey(
    private val key: (VideoCard) -> Any,
    private val items: List<VideoCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
