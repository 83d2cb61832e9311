package com.example.bilitv.core.network.dto

import kotlinx.serialization.Serializable

/**
 * 观看历史列表响应的 data 部分。
 *
 * `list` 为必需字段（item 见 [HistoryItemDto]），`cursor` 可缺失（见 [HistoryCursorInfo]）。
 *
 * ```text
 * { "list": [ {item}, ... ], "cursor": {cursor} }
 * ```
 */
@Serializable
data class HistoryCursorData(
    val list: List<HistoryItemDto>,
    val cursor: HistoryCursorInfo? = null,
)
