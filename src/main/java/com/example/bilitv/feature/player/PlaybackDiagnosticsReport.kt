/*
 * Builds a plain-text key=value playback diagnostics report from player UI state and device
 * details, and writes it to a content URI. buildPlaybackDiagnosticsReport produces the string, and
 * writePlaybackDiagnosticsReport stores it as UTF-8 bytes on the IO dispatcher. Free-text values
 * pass through safeReportField, so each value stays on its own line.
 */
package com.example.bilitv.feature.player

import android.content.ContentResolver
import android.net.Uri
import com.example.bilitv.core.model.PlaybackState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun writePlaybackDiagnosticsReport(resolver: ContentResolver, uri: Uri, report: String) {
    withContext(Dispatchers.IO) {
        // Mode "wt" opens the file for writing and truncates it, so content already in the file
        // does not remain after the new report. If the resolver returns null, the elvis branch
        // throws IllegalStateException.
        resolver.openOutputStream(uri, "wt")?.use { stream ->
            currentCoroutineContext().ensureActive()
            stream.write(report.toByteArray(Charsets.UTF_8))
            stream.flush()
        } ?: error("无法创建诊断文件")
    }
}

fun buildPlaybackDiagnosticsReport(
    uiState: PlayerUiState,
    appVersion: String,
    versionCode: Long,
    manufacturer: String,
    deviceModel: String,
    androidRelease: String,
    apiLevel: Int,
    screenWidthPx: Int,
    screenHeightPx: Int,
    density: Float,
): String = buildString {
    appendLine("BLBL playback diagnostics v1")
    appendLine("app.version=${appVersion.safeReportField()}")
    appendLine("app.versionCode=$versionCode")
    appendLine("device.manufacturer=${manufacturer.safeReportField()}")
    appendLine("device.model=${deviceModel.safeReportField()}")
    appendLine("device.android=${androidRelease.safeReportField()} (API $apiLevel)")
    // Negative sizes are clamped to zero, so -1 and 1080 print as 0x1080.
    appendLine("device.display=${screenWidthPx.coerceAtLeast(0)}x${screenHeightPx.coerceAtLeast(0)} px")
    // A NaN, infinite, zero or negative density prints "unknown". Any other value prints with two
    // decimals under Locale.ROOT, so the separator is always a dot; 2.0f prints "2.00".
    appendLine("device.density=${density.takeIf { it.isFinite() && it > 0f }?.let { "%.2f".format(Locale.ROOT, it) } ?: "unknown"}")
    appendLine("playback.state=${uiState.playbackState.reportLabel()}")
    appendLine("playback.quality=${uiState.quality.safeReportField()}")
    appendLine("video.selectedTrack=${(uiState.actualVideoTrackSummary ?: "unavailable").safeReportField()}")
    appendLine("video.decoderInput=${(uiState.inputVideoFormatSummary ?: "unavailable").safeReportField()}")
    appendLine("audio.selectedTrack=${uiState.audioTrackSummary.safeReportField()}")
    appendLine("audio.enhancementRequested=${uiState.audioLevelingStatus.requestedMode.name}")
    appendLine("audio.enhancementResult=${uiState.audioLevelingStatus.result.name}")
    appendLine("video.droppedFrames=${uiState.droppedVideoFrames.coerceAtLeast(0)}")
    appendLine("playback.bufferingEvents=${uiState.bufferingEvents.coerceAtLeast(0)}")
    appendLine("playback.completedBufferingMs=${uiState.bufferingDurationMs.coerceAtLeast(0)}")
    appendLine("playback.isBuffering=${uiState.isBuffering}")
}

/**
 * Ready is the only state whose label depends on a flag: it prints "playing" or "paused" according
 * to playing.
 */
private fun PlaybackState.reportLabel(): String = when (this) {
    PlaybackState.Idle -> "idle"
    is PlaybackState.Resolving -> "resolving"
    is PlaybackState.Buffering -> "buffering"
    is PlaybackState.Ready -> if (playing) "playing" else "paused"
    is PlaybackState.Ended -> "ended"
    is PlaybackState.Error -> "error"
}

/**
 * Removes ISO control characters, including \n and \r, so a value cannot start a new key line,
 * then keeps at most 160 characters; "a\nb" becomes "ab".
 */
private fun String.safeReportField(): String = asSequence()
    .filterNot(Char::isISOControl)
    .joinToString(separator = "")
    .take(160)
