/*
 * Decodes backup JSON, reads the current preferences once, and puts a preview of current versus
 * incoming settings into the view model's UI state; any failure other than cancellation becomes a
 * status message instead.
 */
package com.example.bilitv.feature.settings

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

internal class PreviewSettingsImportJob(
    private val json: String,
    private val model: SettingsViewModel,
) {
    suspend operator fun invoke() {
        try {
            val incoming = SettingsBackupCodec.decode(json)
            val current = withTimeoutOrNull(15_000) {
                model.preferencesRepository.preferences.first()
            } ?: error("设置读取超时，请重试")
            model._uiState.update {
                it.copy(settingsImportPreview = SettingsBackupCodec.preview(current, incoming))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            model._uiState.update {
                it.copy(statusMessage = "设置导入失败：${error.message ?: "文件无效"}")
            }
        }
    }
}
