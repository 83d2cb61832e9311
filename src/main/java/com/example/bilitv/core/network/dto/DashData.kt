package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

// ========== DASH 流 DTO ==========

@Serializable
data class DashData(
    val duration: Long = 0,
    val video: List<DashVideoDto> = emptyList(),
    val audio: List<DashAudioDto> = emptyList()
)
