/*
 * Keeps focus on an item by id and falls back to the stored index, clamped to the list, when that
 * id is missing.
 */
package com.example.bilitv.feature.player

data class TvInteractionFocus(val id: String? = null, val fallbackIndex: Int = 0) {
    /**
     * Returns -1 on an empty list; for example, fallbackIndex 5 with three ids resolves to 2.
     */
    fun index(ids: List<String>): Int =
        if (ids.isEmpty()) -1 else (id?.let { ids.indexOf(it) } ?: -1).takeIf { it >= 0 }
            ?: fallbackIndex.coerceIn(ids.indices)
    fun at(ids: List<String>, index: Int): TvInteractionFocus =
        if (ids.isEmpty()) this else ids[index.coerceIn(ids.indices)].let { copy(id = it, fallbackIndex = index.coerceIn(ids.indices)) }
    fun move(ids: List<String>, delta: Int): TvInteractionFocus = at(ids, index(ids) + delta)
}
