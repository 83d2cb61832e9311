/*
 * Serves one media request from a list of candidate URLs, with the request's own URI appended
 * last, and moves on to the next URL when opening fails, reading fails or a response ends short.
 * open resets all state and tries each URL through openCandidate. openCandidate opens a fresh
 * source from the wrapped factory and reads up to 8 KiB first, so an empty body counts as a
 * failure; those bytes wait in pending and are served before the live source. read counts
 * delivered bytes so recoverAfterReadFailure can resume the next candidate at the same offset.
 */
package com.example.bilitv.core.player

import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

internal class FailoverDataSource(
    private val candidateUrls: List<String>,
    private val fallbackFactory: DataSource.Factory
) : DataSource {
    /**
     * Kept so that each candidate source created later gets the same listeners.
     */
    private val listeners = mutableListOf<TransferListener>()
    private var current: DataSource? = null
    private var currentUri: Uri? = null
    private var originalSpec: DataSpec? = null
    /**
     * -1 means no candidate is open; recovery starts at candidateIndex + 1, so it never goes back
     * to an earlier URL.
     */
    private var candidateIndex = -1
    /**
     * Bytes returned to the caller since open, probe bytes included; it sets both the resume
     * position and the end-of-request check.
     */
    private var deliveredBytes = 0L
    /**
     * Counted per candidate against candidateExpectedLength to detect a response that ends early.
     */
    private var candidateBytesRead = 0L
    private var candidateExpectedLength = C.LENGTH_UNSET.toLong()
    private var pending: ByteArray? = null
    private var pendingOffset = 0

    override fun addTransferListener(transferListener: TransferListener) {
        listeners += transferListener
        current?.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        closeCurrent()
        originalSpec = dataSpec
        candidateIndex = -1
        deliveredBytes = 0L
        candidateBytesRead = 0L
        candidateExpectedLength = C.LENGTH_UNSET.toLong()
        pending = null
        pendingOffset = 0
        // distinct keeps the first occurrence, so candidates [a, b] with request URI b give [a,
        // b], not [a, b, b].
        val urls = (candidateUrls + dataSpec.uri.toString()).distinct()
        var terminalError: IOException? = null
        var terminalStatusCode: Int? = null
        // forEach is inline, so the return below leaves open itself on the first candidate that
        // opens.
        urls.indices.forEach { index ->
            try {
                return openCandidate(urls, index, dataSpec)
            } catch (exception: IOException) {
                // An interrupted thread stops the whole open instead of trying further URLs.
                if (exception.isCancellation()) throw exception
                // Keeps the latest HTTP status seen, even if later failures carry none.
                exception.httpStatusCode()?.let { terminalStatusCode = it }
                terminalError = exception
                Log.w(TAG, "Candidate $index failed while opening (${exception.javaClass.simpleName})")
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: RuntimeException) {
                Log.w(TAG, "Candidate $index failed while opening (${exception.javaClass.simpleName})")
                // The runtime exception itself is not kept as the cause; only a generic
                // IOException is.
                terminalError = IOException("Media source unavailable")
            }
        }
        terminalError?.let { error ->
            throw MediaCandidatesExhaustedException(terminalStatusCode, error)
        }
        throw IOException("No media source candidates available")
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val specLength = originalSpec?.length
        // Stops once the requested length has been delivered across all candidates; with length
        // 1000 and 1000 delivered, this returns end of input.
        if (specLength != null && specLength != C.LENGTH_UNSET.toLong() && deliveredBytes >= specLength) {
            return C.RESULT_END_OF_INPUT
        }
        // Serve the bytes buffered by the probe read before touching the source again.
        pending?.let { bytes ->
            val copied = minOf(length, bytes.size - pendingOffset)
            System.arraycopy(bytes, pendingOffset, buffer, offset, copied)
            pendingOffset += copied
            if (pendingOffset >= bytes.size) {
                pending = null
                pendingOffset = 0
            }
            deliveredBytes += copied
            return copied
        }
        // No source exists before open or after close.
        val source = current ?: return C.RESULT_END_OF_INPUT
        val read = try {
            source.read(buffer, offset, length)
        } catch (exception: IOException) {
            if (exception.isCancellation()) throw exception
            Log.w(TAG, "Candidate $candidateIndex failed while reading (${exception.javaClass.simpleName})")
            // Recovery either throws or installs a new current source with fresh pending bytes, so
            // the retry reads from the next candidate; each recovery raises candidateIndex, which
            // bounds the recursion by the number of URLs.
            recoverAfterReadFailure()
            return read(buffer, offset, length)
        }
        if (read > 0) {
            deliveredBytes += read
            candidateBytesRead += read
        } else if (read == C.RESULT_END_OF_INPUT &&
            candidateExpectedLength != C.LENGTH_UNSET.toLong() &&
            candidateBytesRead < candidateExpectedLength
        ) {
            // A truncated response is treated like a read failure and resumed elsewhere.
            Log.w(TAG, "Candidate $candidateIndex ended before its advertised length")
            recoverAfterReadFailure()
            return read(buffer, offset, length)
        }
        return read
    }

    /**
     * Points at whichever candidate is open now, so it can change mid-stream after recovery.
     */
    override fun getUri(): Uri? = currentUri

    override fun close() {
        try {
            closeCurrent()
        } finally {
            originalSpec = null
            candidateIndex = -1
            deliveredBytes = 0L
            pending = null
            pendingOffset = 0
        }
    }

    /** Reopens the stream on the next candidate, resuming after the bytes already delivered. */
    private fun recoverAfterReadFailure() {
        // Without a spec (after close) there is nothing to resume.
        val spec = originalSpec ?: throw IOException("Media source unavailable")
        val urls = (candidateUrls + spec.uri.toString()).distinct()
        // Example: position 0, 3000 delivered and length 10000 reopen at 3000 with 7000 remaining.
        val remainingPosition = spec.position + deliveredBytes
        val remainingLength = if (spec.length == C.LENGTH_UNSET.toLong()) {
            C.LENGTH_UNSET.toLong()
        } else {
            (spec.length - deliveredBytes).coerceAtLeast(0L)
        }
        var terminalError: IOException? = null
        var terminalStatusCode: Int? = null
        // A failing close is only logged so it cannot block failover.
        closeCurrentForRecovery()
        // If the failed candidate was the last URL, the loop is empty and the final IOException is
        // thrown.
        for (index in (candidateIndex + 1) until urls.size) {
            try {
                openCandidate(
                    urls = urls,
                    index = index,
                    dataSpec = spec.buildUpon()
                        .setPosition(remainingPosition)
                        .setLength(remainingLength)
                        .build()
                )
                return
            } catch (exception: IOException) {
                if (exception.isCancellation()) throw exception
                exception.httpStatusCode()?.let { terminalStatusCode = it }
                terminalError = exception
                Log.w(TAG, "Candidate $index failed during recovery (${exception.javaClass.simpleName})")
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: RuntimeException) {
                // Unlike open, a runtime error here does not set terminalError.
                Log.w(TAG, "Candidate $index failed during recovery (${exception.javaClass.simpleName})")
            }
        }
        terminalError?.let { error ->
            throw MediaCandidatesExhaustedException(terminalStatusCode, error)
        }
        throw IOException("Media source interrupted and no alternate candidate is available")
    }

    /** Opens one candidate and probes its first bytes so that empty responses count as failures. */
    private fun openCandidate(
        urls: List<String>,
        index: Int,
        dataSpec: DataSpec
    ): Long {
        // Each attempt gets a new source, so a failed one never carries state into the next.
        val source = fallbackFactory.createDataSource()
        // Attached before open so transfer events of this attempt reach the listeners.
        listeners.forEach(source::addTransferListener)
        return try {
            val candidateUri = Uri.parse(urls[index])
            val candidateSpec = dataSpec.buildUpon().setUri(candidateUri).build()
            val result = source.open(candidateSpec)
            val first = ByteArray(PROBE_SIZE)
            val read = source.read(first, 0, first.size)
            // End of input on the first read means an empty body and fails this candidate; a read
            // of 0 just leaves pending empty.
            if (read == C.RESULT_END_OF_INPUT) throw IOException("Empty media candidate")
            pending = if (read > 0) first.copyOf(read) else null
            pendingOffset = 0
            candidateBytesRead = read.coerceAtLeast(0).toLong()
            // The length reported by open is preferred, then the requested length; when both are
            // unset, truncation cannot be detected.
            candidateExpectedLength = when {
                result != C.LENGTH_UNSET.toLong() -> result
                candidateSpec.length != C.LENGTH_UNSET.toLong() -> candidateSpec.length
                else -> C.LENGTH_UNSET.toLong()
            }
            // Fields are committed only after the probe succeeds, so a failed candidate never
            // becomes current.
            current = source
            currentUri = candidateUri
            candidateIndex = index
            result
        } catch (exception: Throwable) {
            // Close errors are suppressed so the original exception, cancellation included, is
            // what propagates.
            runCatching { source.close() }
            throw exception
        }
    }

    private fun closeCurrent() {
        val source = current
        // Fields are cleared before close, so even if close throws the instance holds no stale
        // source.
        current = null
        currentUri = null
        pending = null
        pendingOffset = 0
        candidateBytesRead = 0L
        candidateExpectedLength = C.LENGTH_UNSET.toLong()
        source?.close()
    }

    private fun closeCurrentForRecovery() {
        try {
            closeCurrent()
        } catch (exception: IOException) {
            Log.w(TAG, "Failed candidate close during recovery (${exception.javaClass.simpleName})")
        }
    }

    private fun IOException.isCancellation(): Boolean =
        this is InterruptedIOException || Thread.currentThread().isInterrupted

    private fun IOException.httpStatusCode(): Int? =
        generateSequence<Throwable>(this) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
            ?.responseCode

    private companion object {
        const val TAG = "FailoverDS"
        const val PROBE_SIZE = 8 * 1024
    }
}
