/*
 * Single-method factory through which callers obtain a PlaybackSession.
 */
package com.example.bilitv.core.player

interface PlaybackSessionFactory {
    fun create(): PlaybackSession
}
