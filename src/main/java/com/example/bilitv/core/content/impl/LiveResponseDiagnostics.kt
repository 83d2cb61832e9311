/*
 * Wraps decoding of live-room responses so that every schema failure comes out as a
 * LiveResponseFormatException, logged as one line naming the endpoint and a sanitized path.
 * Serialization errors are converted, using the path parsed from their message. Other exceptions
 * pass through unreported.
 */
package com.example.bilitv.core.content.impl

import android.util.Log
import kotlinx.serialization.SerializationException

/**
 * Allowed field names for reported paths; any other name reduces the path to data.
 */
private val LIVE_SCHEMA_FIELDS = setOf(
    "code", "message", "data", "recommend_room_list", "room_list", "list",
    "roomid", "room_id", "title", "uname", "face", "cover", "user_cover",
    "system_cover", "keyframe", "online", "area_v2_name", "area_name",
    "area_v2_parent_name", "parent_name", "area_id", "parent_id",
    "area_v2_id", "area_v2_parent_id", "has_more", "more", "count",
    "total_room", "page", "page_size",
)

/**
 * Reports, then rethrows. The default reporter writes an Android warning log.
 */
fun <T> withLiveResponseDiagnostics(
    endpoint: LiveResponseEndpoint,
    report: (String) -> Unit = { line ->
        Log.w("BiliLiveSchema", line)
    },
    decode: () -> T,
): T = try {
    decode()
} catch (error: LiveResponseFormatException) {
    report(liveResponseDiagnosticLine(endpoint, error))
    throw error
} catch (error: SerializationException) {
    val schemaError = LiveResponseFormatException(liveResponseParserPath(error))
    report(liveResponseDiagnosticLine(endpoint, schemaError))
    throw schemaError
}

fun liveResponseDiagnosticLine(
    endpoint: LiveResponseEndpoint,
    error: LiveResponseFormatException,
): String = "endpoint=${endpoint.label}; kind=schema; path=${error.fieldPath}"

/**
 * Takes the non-whitespace token after "at path: ", or null when it is absent, which later becomes
 * data.
 */
fun liveResponseParserPath(error: SerializationException): String? =
    Regex("at path: ([^\\s]+)").find(error.message.orEmpty())?.groupValues?.get(1)

/**
 * Rewrites a parser path as a `data`-rooted path made only of known schema fields,
 * falling back to plain `data` for anything else.
 */
fun liveResponseSafePath(path: String?): String {
    if (path == null || path.length > 180 || !path.startsWith("$") && !path.startsWith("data")) return "data"
    // Example: "$.data.list[0].roomid" drops "$", then the leading ".data", leaving
    // ".list[0].roomid"; that passes both checks and yields "data.list[0].roomid".
    val suffix = (if (path.startsWith("$")) path.removePrefix("$") else path.removePrefix("data"))
        .let { if (it == ".data") "" else if (it.startsWith(".data.") || it.startsWith(".data[")) it.removePrefix(".data") else it }
    if (suffix.isEmpty()) return "data"
    if (!Regex("(?:\\.[A-Za-z_]+|\\[[0-9]+\\])+").matches(suffix)) return "data"
    val fields = Regex("\\.([A-Za-z_]+)").findAll(suffix).map { it.groupValues[1] }.toList()
    // An index-only suffix such as "[0]" has no field names, so it falls back to data.
    return if (fields.isNotEmpty() && fields.all { it in LIVE_SCHEMA_FIELDS }) "data$suffix" else "data"
}
