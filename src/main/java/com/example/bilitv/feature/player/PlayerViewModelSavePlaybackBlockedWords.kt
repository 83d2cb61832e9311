/*
 * Saves danmaku blocked words to the exact-match list or the contains-match list, chosen by
 * isExact.
 */
package com.example.bilitv.feature.player

private suspend fun PlayerViewModel.savePlaybackBlockedWords(isExact: Boolean, words: List<String>) {
    if (isExact) {
        userPreferencesRepository.updateDanmakuExactBlockedWords(words)
    } else {
        userPreferencesRepository.updateDanmakuContainsBlockedWords(words)
    }
}
