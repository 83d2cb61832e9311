package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

// ── 排行榜 API 响应 ──
@Serializable
data class PgcRankData(
    val list: List<PgcRankItem> = emptyList()
)
