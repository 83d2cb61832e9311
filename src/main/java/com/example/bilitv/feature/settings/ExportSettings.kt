/*
 * Writes the view model's settings JSON to a user-chosen document as UTF-8, then reports success
 * or the failure message in a snackbar.
 */
package com.example.bilitv.feature.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import java.nio.charset.StandardCharsets

internal suspend fun exportSettings(
    viewModel: SettingsViewModel,
    context: Context,
    uri: Uri,
    snackbarHostState: SnackbarHostState
) {
    runCatching {
        val json = viewModel.exportSettingsJson()
        // A null stream from the resolver becomes an error, so the failure snackbar shows instead
        // of a false success.
        context.contentResolver.openOutputStream(uri)
            ?.bufferedWriter(StandardCharsets.UTF_8)
            ?.use { it.write(json) }
            ?: error("无法创建备份文件")
    }.onSuccess {
        snackbarHostState.showSnackbar("设置备份已导出")
    }.onFailure { error ->
        snackbarHostState.showSnackbar("导出失败：${error.message ?: "文件不可写"}")
    }
}
