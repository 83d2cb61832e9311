/*
 * Exposes the live danmaku events of one room as a Flow of LiveDanmakuEvent.
 */
package com.example.bilitv.core.content

import kotlinx.coroutines.flow.Flow

interface LiveDanmakuRepository {
    fun observe(roomId: Long): Flow<LiveDanmakuEvent>
}
