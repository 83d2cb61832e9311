/*
 * Checks the shape of a live index JSON payload before decoding it into LiveIndexData, so a
 * malformed node raises LiveResponseFormatException with a path such as
 * data.room_list[2].list[0].roomid. The root must be an object, room_list groups must be objects
 * whose list is an array of rooms, and recommend_room_list is checked only when it is an array.
 * Serializer failures are reported as a path too.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.network.dto.LiveIndexData
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

internal fun decodeLiveIndexData(json: Json, data: JsonElement): LiveIndexData {
    val root = data as? JsonObject ?: throw LiveResponseFormatException("data")
    val roomList = root["room_list"]
    // A missing or JSON null room_list is allowed, and any other non-array value fails.
    if (roomList != null && roomList !is JsonNull && roomList !is JsonArray) {
        throw LiveResponseFormatException("data.room_list")
    }
    (root["recommend_room_list"] as? JsonArray)?.let { validateLiveRooms(it, "data.recommend_room_list") }
    (roomList as? JsonArray)?.forEachIndexed { index, node ->
        val path = "data.room_list[$index]"
        val group = node as? JsonObject ?: throw LiveResponseFormatException(path)
        val list = group["list"]
        if (list != null && list !is JsonNull) {
            validateLiveRooms(list as? JsonArray ?: throw LiveResponseFormatException("$path.list"), "$path.list")
        }
    }
    return try {
        json.serializersModule
        json.decodeFromJsonElement(LiveIndexData.serializer(), data)
    } catch (cause: SerializationException) {
        // Only the parser path is reported, not the parser message.
        throw LiveResponseFormatException(liveResponseParserPath(cause))
    }
}

private fun validateLiveRooms(rooms: JsonArray, path: String) {
    rooms.forEachIndexed { index, node ->
        val room = node as? JsonObject ?: throw LiveResponseFormatException("$path[$index]")
        listOf("roomid", "online").forEach { field ->
            val value = room[field]
            // Numeric fields may be absent or null, but a present value must be a primitive that
            // parses as a Long, so "123" in quotes passes while 1.5 or an object fails.
            if (value != null && value !is JsonNull && (value as? JsonPrimitive)?.longOrNull == null) {
                throw LiveResponseFormatException("$path[$index].$field")
            }
        }
        listOf("title", "uname", "face", "cover", "user_cover", "keyframe", "area_v2_name", "area_name", "area_v2_parent_name").forEach { field ->
            val value = room[field]
            // Text fields must be JSON strings when present, so a number such as 42 is rejected.
            if (value != null && value !is JsonNull && (value as? JsonPrimitive)?.isString != true) {
                throw LiveResponseFormatException("$path[$index].$field")
            }
        }
    }
}
