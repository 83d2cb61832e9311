/*
 * Content-type callback for a lazy grid that indexes the card list, then returns null for every
 * card.
 */
package com.example.bilitv.feature.category

import com.example.bilitv.core.model.VideoCard

class CategoryGridContentType(
    private val items: List<VideoCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
