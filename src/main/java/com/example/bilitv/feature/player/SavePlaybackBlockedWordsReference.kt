/*
 * A function reference bound to one PlayerViewModel that can be passed as a (Boolean,
 * List<String>) callback. Invoking it forwards both arguments to savePlaybackBlockedWords and
 * returns that call's Boolean result.
 */
package com.example.bilitv.feature.player

import kotlin.jvm.internal.FunctionReferenceImpl

private class SavePlaybackBlockedWordsReference(receiver: PlayerViewModel) :
    FunctionReferenceImpl(
        2,
        receiver,
        PlayerViewModel::class.java,
        "savePlaybackBlockedWords",
        "savePlaybackBlockedWords\$player_release(ZLjava/util/List;)Z",
        0
    ),
    (Boolean, List<String>) -> Any? {
    override fun invoke(enabled: Boolean, words: List<String>): Boolean {
        return (receiver as PlayerViewModel).savePlaybackBlockedWords(enabled, words)
    }
}
