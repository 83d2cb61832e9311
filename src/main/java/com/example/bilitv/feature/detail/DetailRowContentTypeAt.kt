/*
 * Turns a per-item content-type lambda into the index-based lookup that the lazy row needs.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoCollectionItem

internal class DetailRowContentTypeAt(
    private val contentType: (VideoCollectionItem) -> Any?,
    private val items: List<VideoCollectionItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
