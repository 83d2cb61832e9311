/*
 * Suspending source of one segment's danmaku items for a cid.
 */
package com.example.bilitv.core.danmaku

interface DanmakuSource {
    suspend fun getSegment(cid: Long, segmentIndex: Int): List<DanmakuItem>
}
