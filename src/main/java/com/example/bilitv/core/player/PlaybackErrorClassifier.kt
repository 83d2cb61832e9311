/*
 * Maps a player error to one of the labels SourceExpired, PermissionDenied, NetworkUnavailable,
 * DecoderUnsupported or Unknown. It first looks for an HTTP status in the cause chain, then checks
 * the error code, and only then matches the top-level message text and network exception types.
 */
package com.example.bilitv.core.player

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

fun classifyPlaybackError(error: PlaybackException): String {
    // The chain includes the error itself, and the first status found in the chain wins.
    val causeChain = generateSequence<Throwable>(error) { it.cause }.toList()
    val httpStatusCode = causeChain.firstNotNullOfOrNull { cause ->
        when (cause) {
            is MediaCandidatesExhaustedException -> cause.httpStatusCode
            is HttpDataSource.InvalidResponseCodeException -> cause.responseCode
            else -> null
        }
    }
    // Status checks come first, so a 403 wrapped in a connection failure still gives
    // PermissionDenied.
    return when {
        httpStatusCode == 404 || httpStatusCode == 410 -> "SourceExpired"
        httpStatusCode == 403 -> "PermissionDenied"
        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "NetworkUnavailable"
        // Every code between these two bounds, inclusive, counts as a decoder problem.
        error.errorCode in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "DecoderUnsupported"
        else -> {
            val message = error.message.orEmpty()
            when {
                // DRM error codes
                error.errorCode in 6000 until 7000 -> "Unknown"
                message.contains("Unable to instantiate decoder") ||
                    message.contains("Decoder init failed") -> "DecoderUnsupported"
                message.contains("HTTP 403") -> "PermissionDenied"
                message.contains("HTTP 404") || message.contains("HTTP 410") -> "SourceExpired"
                // Network exceptions count anywhere in the chain, and the timeout text check
                // ignores case.
                causeChain.any { cause ->
                    cause is ConnectException || cause is UnknownHostException || cause is SocketTimeoutException
                } || message.contains("ConnectException") ||
                    message.contains("UnknownHostException") ||
                    message.contains("timeout", ignoreCase = true) -> "NetworkUnavailable"
                else -> "Unknown"
            }
        }
    }
}
