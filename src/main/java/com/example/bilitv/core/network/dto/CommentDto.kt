/*
 * Holds one comment record decoded from JSON with kotlinx.serialization, and every field defaults
 * to null so a missing key leaves null instead of failing.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * rpid, oid, mid, root and parent stay as JsonElement so any JSON form decodes, while their _str
 * variants arrive as plain strings.
 */
@Serializable
data class CommentDto(
    val rpid: JsonElement? = null,
    @SerialName("rpid_str") val rpidString: String? = null,
    val oid: JsonElement? = null,
    @SerialName("oid_str") val oidString: String? = null,
    val type: Int? = null,
    val mid: JsonElement? = null,
    val root: JsonElement? = null,
    @SerialName("root_str") val rootString: String? = null,
    val parent: JsonElement? = null,
    @SerialName("parent_str") val parentString: String? = null,
    val ctime: Long? = null,
    val like: Long? = null,
    val rcount: Long? = null,
    val count: Long? = null,
    val member: CommentMemberDto? = null,
    val content: CommentContentDto? = null
)
