/*
 * Wraps the value of the stored suspend block in a successful Result.
 */
package com.example.bilitv.feature.player

internal class PlayerSourceInfoResponse(
    private val block: suspend () -> Any?,
) {
    suspend fun fetch(): Result<Any?> = Result.success(block())
}
