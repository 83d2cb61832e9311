/*
 * Serializes callers through one mutex so that successive acquire calls return at least
 * minIntervalMs (1000 / 3 = 333 ms in integer math) apart.
 */
package com.example.bilitv.core.network.rate

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RateLimiter {
    private val mutex = Mutex()
    private var lastRequestTime = 0L
    private val minIntervalMs = 1000L / 3  // ≤ 3 req/s

    suspend fun acquire() {
        mutex.withLock {
            val now = System.currentTimeMillis()
            val elapsed = now - lastRequestTime
            if (elapsed < minIntervalMs) {
                delay(minIntervalMs - elapsed)
            }
            // The time is read again after any delay, so the next gap counts from this caller's
            // actual release.
            lastRequestTime = System.currentTimeMillis()
        }
    }
}
