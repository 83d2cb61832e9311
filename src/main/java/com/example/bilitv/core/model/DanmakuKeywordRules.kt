package com.example.bilitv.core.model

/**
 * Danmaku blocking rules: exact words block a danmaku whose whole text equals one of them,
 * contains words block any danmaku whose text contains one. Both ignore case.
 */
object DanmakuKeywordRules {
    private const val MAX_RULES = 100
    private const val MAX_RULE_LENGTH = 64

    /**
     * Trims each word, drops blank and over-long ones and case-insensitive duplicates (the first
     * spelling stays), and keeps at most MAX_RULES in their original order. The limits are
     * DanmakuKeywordFilter's.
     */
    fun normalize(words: Collection<String>): List<String> = words
        .map { it.trim() }
        .filter { it.isNotEmpty() && it.length <= MAX_RULE_LENGTH }
        .distinctBy { it.lowercase() }
        .take(MAX_RULES)

    fun isBlocked(
        text: String,
        exactWords: Collection<String>,
        containsWords: Collection<String>,
    ): Boolean {
        val value = text.trim()
        if (value.isEmpty()) return false
        return exactWords.any { it.equals(value, ignoreCase = true) } ||
            containsWords.any { it.isNotEmpty() && value.contains(it, ignoreCase = true) }
    }
}
