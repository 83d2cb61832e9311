package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.PgcSeason

/**
 * 番剧详情页的界面状态：加载中、番剧数据与错误信息。
 */
data class PgcDetailUiState(
    val loading: Boolean = false,
    val season: PgcSeason? = null,
    val error: String? = null
)
