/*
 * Turns an (index, room) key function into an index-only one by looking the room up in items.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.model.LiveRoom

private class LiveItemKey(private val key: (Int, LiveRoom) -> Any, private val items: List<LiveRoom>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
