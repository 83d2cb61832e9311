/*
 * Waits for the watch-later lookup; await rethrows the lookup's failure.
 */
package com.example.bilitv.feature.detail

import kotlinx.coroutines.Deferred

internal class WatchLaterAwaiter(private val watchLater: Deferred<Boolean>) {
    suspend operator fun invoke() = watchLater.await()
}
