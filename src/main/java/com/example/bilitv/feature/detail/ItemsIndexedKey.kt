/*
 * Adapts a key function over index and comment into an index-only lookup on this list.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoComment

internal class ItemsIndexedKey(
    private val key: (Int, VideoComment) -> Any,
    private val items: List<VideoComment>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
