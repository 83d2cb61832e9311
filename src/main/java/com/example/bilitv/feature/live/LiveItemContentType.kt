/*
 * Returns null as each room's grid content type; indexing first makes an out-of-range index throw.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.model.LiveRoom

private class LiveItemContentType(private val items: List<LiveRoom>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
