package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

// 网络传输对象（Data Transfer Object），带有@Serializable注解用于JSON序列化

@Serializable
data class LiveAreaParentDto(
    val id: JsonElement = JsonNull,
    val name: String = "",
    val list: List<LiveAreaChildDto> = emptyList()
)
