/*
 * Describes a comment's author; missing name or avatar decode as empty strings, and mid accepts
 * any JSON value type.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CommentMemberDto(
    /** 保留原始 JSON 元素 */
    val mid: JsonElement? = null,
    val uname: String = "",
    val avatar: String = "",
)
