/*
 * Raised when every media candidate failed, carrying the last HTTP status seen, or null.
 */
package com.example.bilitv.core.player

import java.io.IOException

class MediaCandidatesExhaustedException(
    val httpStatusCode: Int?,
    cause: IOException
) : IOException("Media source unavailable", cause)
