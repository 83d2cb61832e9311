package com.example.bilitv.core.content

/**
 * 已登录但影视内容仍无法播放，[reason] 说明原因。
 */
class PgcPlaybackUnavailableException(
    val epId: Long,
    val reason: String,
) : Exception("影视内容暂时无法播放（已登录）：$reason")
