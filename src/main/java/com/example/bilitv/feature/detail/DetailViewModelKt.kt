/*
 * Builds account keys and wraps suspend calls in Result while letting coroutine cancellation
 * escape.
 */
package com.example.bilitv.feature.detail

import java.util.concurrent.CancellationException

internal fun accountKeyFor(isLoggedIn: Boolean, userId: String?): String = when {
    isLoggedIn && userId != null -> "user:$userId"
    isLoggedIn -> "logged-in-unknown"
    else -> "guest"
}

internal suspend fun <T> captureResult(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (error: CancellationException) {
    // Rethrown so cancellation is never reported as a failed Result.
    throw error
} catch (error: Exception) {
    Result.failure(error)
}
