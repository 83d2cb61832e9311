/*
 * Packs the exact blocked-word list into one string with writeDanmakuWordRules before storing it
 * under a string key.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun setDanmakuExactBlockedWords(preferences: MutablePreferences, words: List<String>) { preferences[PreferencesKeys.stringKey("danmaku_exact_blocked_words")] = writeDanmakuWordRules(words) }
