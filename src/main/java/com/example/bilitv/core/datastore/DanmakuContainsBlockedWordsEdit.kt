/*
 * Returns an edit block that turns the word list into one string via writeDanmakuWordRules and
 * stores it under "danmaku_contains_blocked_words". The conversion happens when the block runs,
 * not when this function is called.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun danmakuContainsBlockedWordsEdit(
    words: List<String>
): suspend MutablePreferences.() -> Unit = {
    this[PreferencesKeys.stringKey("danmaku_contains_blocked_words")] = writeDanmakuWordRules(words)
}
