/*
 * Normalizes the search result list before it is decoded as SearchResultItem values: an array
 * passes through, null becomes empty, and a grouped object is flattened.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

internal object SearchResultListSerializer :
    JsonTransformingSerializer<List<SearchResultItem>>(ListSerializer(SearchResultItem.serializer())) {
    // Flattens results grouped by type into a single array, tagging each item with its group name as "type".
    override fun transformDeserialize(element: JsonElement): JsonElement {
        // Flat arrays pass through unchanged, so their items keep any type field they already
        // carry.
        if (element is JsonArray) return element
        // A JSON null decodes as an empty list instead of failing.
        if (element == JsonNull) return JsonArray(emptyList())
        val objectElement = element as? JsonObject
            ?: throw SerializationException("Search results must be an array or grouped object")
        val grouped = buildList {
            for ((type, value) in objectElement) {
                // Only live_room and live_user groups are accepted; any other key fails the whole
                // decode.
                if (type != "live_room" && type != "live_user") {
                    throw SerializationException("Unknown search result group: $type")
                }
                // A null group is skipped, so {"live_room": null} adds no items.
                if (value == JsonNull) continue
                val items = value as? JsonArray
                    ?: throw SerializationException("Search result group must be an array: $type")
                items.forEach { item ->
                    val result = item as? JsonObject
                        ?: throw SerializationException("Search result must be an object")
                    // The group key overwrites any existing type field, e.g. an item under
                    // live_user gets type "live_user".
                    add(JsonObject(result + ("type" to JsonPrimitive(type))))
                }
            }
        }
        return JsonArray(grouped)
    }
}
