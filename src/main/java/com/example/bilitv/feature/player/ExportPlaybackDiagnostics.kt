/*
 * Writes a diagnostics report to the given URI and reports the outcome through two Compose states
 * and a long toast. diagnosticsWriting is cleared on every outcome, including cancellation.
 */
package com.example.bilitv.feature.player

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun exportPlaybackDiagnostics(
    context: Context,
    uri: Uri,
    report: String,
    diagnosticsWriting: MutableState<Boolean>,
    diagnosticsExportStatus: MutableState<String>,
) {
    // runCatching also catches CancellationException, so the cleanup below runs before it is
    // rethrown.
    val result = runCatching {
        writePlaybackDiagnosticsReport(context.contentResolver, uri, report)
    }
    diagnosticsWriting.value = false
    // A cancelled write leaves the file state unknown; propagate the cancellation.
    if (result.exceptionOrNull() is CancellationException) {
        diagnosticsExportStatus.value = "保存结果未核实 · 重新保存"
        throw result.exceptionOrNull()!!
    }
    // Any other throwable counts as failure and is not rethrown.
    diagnosticsExportStatus.value =
        if (result.isSuccess) "已保存 · 再次保存" else "保存失败 · 重试保存"
    Toast.makeText(
        context,
        if (result.isSuccess) "诊断报告已保存" else "保存失败，请选择可写入的位置后重试",
        Toast.LENGTH_LONG,
    ).show()
}
