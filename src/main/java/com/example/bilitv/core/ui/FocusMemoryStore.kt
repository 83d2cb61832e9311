/*
 * Remembers, for each route, which item was last focused and where its list or grid was scrolled,
 * in an in-memory map capped at 64 routes that evicts the least recently used entry. Every
 * mutation writes the whole map, in access order, to a pluggable persistence; the default one
 * stores it as JSON in SharedPreferences. Until initialize runs, or after resetForTests, changes
 * stay in memory only. All state is guarded by one lock, and read or write failures are swallowed.
 */
package com.example.bilitv.core.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import com.example.bilitv.core.model.FocusMemory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object FocusMemoryStore {
    /**
     * Limit enforced both when saving and when loading persisted entries.
     */
    private const val MAX_ROUTES = 64

    /**
     * Guards both memories and persistence; each public mutation holds it across the map change
     * and the write.
     */
    private val lock = Any()
    // Access-ordered, so the least recently used route is evicted first.
    private val memories = LinkedHashMap<String, FocusMemory>(
        MAX_ROUTES,
        0.75f,
        true,
    )
    /**
     * While null, persistLocked writes nothing.
     */
    private var persistence: FocusMemoryPersistence? = null
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer: KSerializer<List<FocusMemory>> = ListSerializer(FocusMemory.serializer())

    fun initialize(context: Context) {
        initialize(SharedPreferencesFocusMemoryPersistence(context.applicationContext))
    }

    fun save(memory: FocusMemory) {
        synchronized(lock) {
            memories[memory.route] = memory
            // The iterator's first entry is the least recently accessed, so saving a 65th distinct
            // route drops the one untouched longest.
            while (memories.size > MAX_ROUTES) {
                val eldest = memories.entries.iterator()
                if (eldest.hasNext()) {
                    eldest.next()
                    eldest.remove()
                }
            }
            // Writes the full list on every save, not just the changed entry.
            persistLocked()
        }
    }

    /**
     * In an access-ordered map this read moves the route to the newest end, which postpones its
     * eviction. The new order is stored only at the next mutation.
     */
    fun get(route: String): FocusMemory? =
        synchronized(lock) { memories[route] }

    /**
     * The route's memory when it points at this item: same section, and the same item id (or,
     * without a saved id, the same index); else null.
     */
    fun matching(route: String, sectionId: String, itemIndex: Int, itemId: String?): FocusMemory? =
        get(route)?.takeIf { memory ->
            memory.sectionId == sectionId &&
                if (memory.itemId != null) memory.itemId == itemId else memory.index == itemIndex
        }

    /**
     * Saves the focused item of a list section together with the list's first visible item as the
     * scroll anchor. The title names the section for the caller only; it is not stored.
     */
    fun rememberList(
        route: String,
        sectionId: String,
        sectionTitle: String,
        itemIndex: Int,
        itemId: String?,
        listState: LazyListState,
    ) = save(
        FocusMemory(
            route, sectionId, itemId, itemIndex, System.currentTimeMillis(),
            listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset,
        )
    )

    /** The grid form of rememberList. */
    fun rememberList(
        route: String,
        sectionId: String,
        sectionTitle: String,
        itemIndex: Int,
        itemId: String?,
        listState: LazyGridState,
    ) = save(
        FocusMemory(
            route, sectionId, itemId, itemIndex, System.currentTimeMillis(),
            listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset,
        )
    )

    fun clear(route: String) {
        synchronized(lock) {
            memories.remove(route)
            persistLocked()
        }
    }

    fun clearAll() {
        synchronized(lock) {
            memories.clear()
            persistLocked()
        }
    }

    fun clearPrefix(prefix: String) {
        synchronized(lock) {
            // Drops every route that starts with prefix, then persists once.
            memories.keys.removeAll { it.startsWith(prefix) }
            persistLocked()
        }
    }

    internal fun initialize(storage: FocusMemoryPersistence) {
        synchronized(lock) {
            // Passing the same storage again keeps the current map. A different storage discards
            // the map and reloads from the new one.
            if (persistence === storage) return
            memories.clear()
            persistence = storage
            // A failed read is treated as no saved memories.
            val persisted = runCatching { storage.read() }.getOrDefault(emptyList())
            // Lists are written oldest first, so takeLast keeps the newest: 70 stored entries load
            // as the last 64. A repeated route keeps its later entry.
            persisted.takeLast(MAX_ROUTES).forEach { memory ->
                memories[memory.route] = memory
            }
            // Rewrites storage only when entries were dropped, so the trimmed list replaces the
            // oversized one.
            if (persisted.size > MAX_ROUTES) persistLocked()
        }
    }

    internal fun resetForTests() = synchronized(lock) {
        memories.clear()
        persistence = null
    }

    private fun persistLocked() {
        // A failed write is ignored; the in-memory map still holds the change.
        runCatching { persistence?.write(memories.values.toList()) }
    }

    private class SharedPreferencesFocusMemoryPersistence(
        context: Context,
    ) : FocusMemoryPersistence {
        private val preferences: SharedPreferences = context.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )

        override fun read(): List<FocusMemory> {
            val raw = preferences.getString(MEMORIES_KEY, null) ?: return emptyList()
            return runCatching { json.decodeFromString(serializer, raw) }
                .getOrElse {
                    // Removes undecodable data so later reads don't fail on it again.
                    preferences.edit().remove(MEMORIES_KEY).apply()
                    emptyList()
                }
        }

        override fun write(memories: List<FocusMemory>) {
            preferences.edit()
                .putString(MEMORIES_KEY, json.encodeToString(serializer, memories))
                .apply()
        }

        private companion object {
            const val PREFERENCES_NAME = "focus_memory"
            const val MEMORIES_KEY = "routes"
        }
    }
}
