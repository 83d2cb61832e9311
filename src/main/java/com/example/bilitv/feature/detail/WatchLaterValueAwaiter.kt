/*
 * Awaits a started watch-later lookup and rethrows any failure it completed with.
 */
package com.example.bilitv.feature.detail

import kotlinx.coroutines.Deferred

internal suspend fun awaitWatchLaterValue(watchLaterResult: Deferred<Boolean>): Boolean {
    return watchLaterResult.await()
}
