package com.example.bilitv.feature.player

/**
 * Private, so only code in this file can throw or catch it by type.
 */
private class SourceInfoTimeoutException : Exception("播放信息请求超时，请重试")
