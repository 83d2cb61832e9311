/*
 * Turns a per-card content-type function into an index-based lookup over one fixed card list; null
 * types pass straight through.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoCard

class RelatedItemType(
    private val contentType: (VideoCard) -> Any?,
    private val items: List<VideoCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
