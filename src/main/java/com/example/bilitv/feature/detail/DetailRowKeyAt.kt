/*
 * Turns a per-item key lambda into the index-based key lookup that the lazy row needs.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoCollectionItem

internal class DetailRowKeyAt(
    private val key: (VideoCollectionItem) -> Any,
    private val items: List<VideoCollectionItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
