/*
 * Reads a user-chosen backup document into a UTF-8 string and passes it to the view model's import
 * preview. Open, size and preview errors all surface as the failure snackbar.
 */
package com.example.bilitv.feature.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

internal suspend fun importSettings(
    context: Context,
    uri: Uri,
    viewModel: SettingsViewModel,
    snackbarHostState: SnackbarHostState
) {
    runCatching {
        val json = context.contentResolver.openInputStream(uri)?.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            var totalBytes = 0
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                totalBytes += read
                // The check runs before the chunk is kept, so reading stops once the running total
                // passes 65536 bytes. For example, 16 full 4096-byte reads reach exactly 64 KB and
                // still pass.
                require(totalBytes <= 64 * 1024) { "备份文件超过 64 KB" }
                output.write(buffer, 0, read)
            }
            output.toByteArray().toString(StandardCharsets.UTF_8)
        } ?: error("无法读取备份文件")
        viewModel.previewSettingsImport(json)
    }.onFailure { error ->
        snackbarHostState.showSnackbar("读取失败：${error.message ?: "文件不可读"}")
    }
}
