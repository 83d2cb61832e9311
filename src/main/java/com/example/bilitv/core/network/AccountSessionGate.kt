/*
 * Lets ordinary requests run concurrently while account switches run alone. withRequest registers
 * each request in a shared count, but waits while a switch is pending. withAccountSwitch raises
 * the switching flag, waits for the count to reach zero, runs its block, then clears the flag.
 * stateLock makes the flag check and the count change atomic; switchLock keeps switches one at a
 * time.
 */
package com.example.bilitv.core.network

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AccountSessionGate @Inject constructor() {

    private val stateLock = Mutex()
    private val switchLock = Mutex()
    private val activeRequests = MutableStateFlow(0)
    private val switching = MutableStateFlow(false)

    suspend fun <T> withRequest(block: suspend () -> T): T {
        // Wait until no account switch is in progress, then register the request.
        while (true) {
            val started = stateLock.withLock {
                if (switching.value) {
                    false
                } else {
                    activeRequests.value = activeRequests.value + 1
                    true
                }
            }
            if (started) break
            // Suspends until the flag clears, then loops to recheck under the lock, since another
            // switch may have started first.
            switching.first { !it }
        }

        try {
            return block()
        } finally {
            // Runs even when block throws, so a waiting switch is not stalled by a count that
            // never drops.
            stateLock.withLock {
                activeRequests.value = activeRequests.value - 1
            }
        }
    }

    suspend fun <T> withAccountSwitch(block: suspend () -> T): T =
        switchLock.withLock {
            stateLock.withLock {
                // Set before draining so new requests queue instead of lengthening the wait.
                switching.value = true
            }
            try {
                // Let in-flight requests drain before switching.
                activeRequests.first { it == 0 }
                block()
            } finally {
                stateLock.withLock {
                    switching.value = false
                }
            }
        }
}
