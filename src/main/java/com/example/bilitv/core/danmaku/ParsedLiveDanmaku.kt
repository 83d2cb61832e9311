/*
 * Holds one chat message's sender name and its trimmed text.
 */
package com.example.bilitv.core.danmaku

internal data class ParsedLiveDanmaku(
    val username: String,
    val text: String
)
