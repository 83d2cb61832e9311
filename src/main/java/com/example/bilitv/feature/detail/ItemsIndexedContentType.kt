/*
 * Gives each comment index a null content type after reading the comment at that index.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoComment

private class ItemsIndexedContentType(
    private val items: List<VideoComment>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
