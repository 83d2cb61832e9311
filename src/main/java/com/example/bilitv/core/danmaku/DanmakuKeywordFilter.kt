/*
 * Passes keyword normalization and blocked-text checks straight to DanmakuKeywordRules, and
 * declares the per-mode rule count and rule length limits as constants.
 */
package com.example.bilitv.core.danmaku

import com.example.bilitv.core.model.DanmakuKeywordRules

internal object DanmakuKeywordFilter {
    const val MAX_RULES_PER_MODE = 100
    const val MAX_RULE_LENGTH = 64

    fun normalize(words: Collection<String>): List<String> = DanmakuKeywordRules.normalize(words)

    fun isBlocked(
        text: String,
        exactWords: Collection<String>,
        containsWords: Collection<String>,
    ): Boolean = DanmakuKeywordRules.isBlocked(text, exactWords, containsWords)
}
