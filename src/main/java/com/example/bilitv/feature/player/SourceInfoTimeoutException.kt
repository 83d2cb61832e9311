package com.example.bilitv.feature.player

/**
 * Thrown by PlayerViewModel.awaitSourceInfo when a source lookup runs out of time; callers tell a
 * timeout from other failures by this type.
 */
internal class SourceInfoTimeoutException : Exception("播放信息请求超时，请重试")
