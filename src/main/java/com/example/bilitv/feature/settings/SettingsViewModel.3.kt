package com.example.bilitv.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.datastore.UserPreferencesStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class SettingsViewModel(
  private val preferencesRepository: UserPreferencesStore,
  private val sessionRepository: SessionRepository,
) : ViewModel() {
  /**
   * Every CacheCategory starts with a default CacheUsageItemUi, so the map holds a key for each
   * entry from the outset.
   */
  private val _uiState =
    MutableStateFlow(
      SettingsUiState(
        cacheUsage = CacheUsageUi(categories = CacheCategory.entries.associateWith { CacheUsageItemUi() }),
      ),
    )

    private fun applySettingsImport() {
        // Without a pending preview there is nothing to import.
        val preview = _uiState.value.settingsImportPreview ?: return
        savePreference(
            expected = withPreferences(_uiState.value, preview.preferences),
            matches = { it == preview.preferences },
            onConfirmed = {
                _uiState.update {
                    // The preview is cleared only in onConfirmed, so it stays in state until
                    // savePreference confirms the save.
                    it.copy(
                        settingsImportPreview = null,
                        errorMessage = "已导入 ${preview.changedFields.size} 组设备设置",
                    )
                }
            },
        ) { preferencesRepository.replacePreferences(preview.preferences) }
  }

    private fun clearCache(category: CacheCategory) {
    viewModelScope.launch {
      _uiState.update { it.copy(statusMessage = "正在清除...") }
      try {
        val result =
          withContext(Dispatchers.IO) { clearCacheEntries(category) }
        val summary =
          if (result.entries == 0) {
            if (category == CacheCategory.MEDIA) {
              "当前版本未启用媒体文件缓存"
            } else {
              "暂无${category.label}缓存"
            }
          } else {
            buildString {
              append("清理前 ${formatBytes(result.bytesBefore)}，清理后 ${formatBytes(result.bytesAfter)}，释放 ${formatBytes(result.bytesReleased)}")
              if (result.failedPaths.isNotEmpty()) {
                append("，清理失败：")
                // Only the first three failed paths are listed; with five failures the text ends
                // with three names and "等 5 项".
                append(result.failedPaths.take(3).joinToString("、"))
                if (result.failedPaths.size > 3) {
                  append("等 ${result.failedPaths.size} 项")
                }
              }
            }
          }
        _uiState.update { it.copy(statusMessage = summary) }
      } catch (error: CancellationException) {
        // Rethrown so cancellation propagates instead of being reported as a clearing failure by
        // the next catch.
        throw error
            } catch (error: Exception) {
        _uiState.update {
          it.copy(
            statusMessage = "缓存访问失败，清理结果可能不完整；请检查存储后重试",
          )
        }
      }
    }
  }

  private fun logout() {
    // Ignores repeat taps while a logout is in flight, and does nothing when already logged out.
    if (_uiState.value.isLoggingOut || !_uiState.value.isLoggedIn) return
        // The flag is set before launching so a second call sees it at once.
        _uiState.update { it.copy(isLoggingOut = true, errorMessage = null) }
    viewModelScope.launch {
      try {
        sessionRepository.logout()
      } catch (error: CancellationException) {
        throw error
            } catch (error: Exception) {
        _uiState.update { it.copy(errorMessage = "退出登录失败，请重试") }
      } finally {
        // Reset on success, failure and cancellation alike, so the control is never left stuck in
        // the logging-out state.
        _uiState.update { it.copy(isLoggingOut = false) }
      }
    }
  }
}
