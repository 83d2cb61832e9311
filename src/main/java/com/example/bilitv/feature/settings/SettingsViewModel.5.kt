package com.example.bilitv.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.datastore.UserPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class SettingsViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(SettingsUiState())
    private var preferenceReadJob: Job? = null
    private var confirmedPreferences: UserPreferences? = null

    private fun savePreference(
        expected: SettingsUiState = _uiState.value,
        matches: (UserPreferences) -> Boolean = { true },
        onConfirmed: () -> Unit = {},
        write: suspend () -> Unit
    ) {
        // Until preferences have been read and confirmed there is no base to show, so the save is
        // dropped without writing.
        val base = confirmedPreferences ?: return
        // Show the last confirmed preferences while the write is in flight.
        _uiState.update {
            withPreferences(it, base).copy(
                saveError = null,
                isSaving = true
            )
        }
        viewModelScope.launch {
            try {
                // The 15 s limit covers both the write and the read-back; a timeout yields null
                // and is reported as unverified, not as failed.
                val persisted = withTimeoutOrNull(15_000L) {
                    write()
                    // Reading back after the write confirms what the store holds; a value rejected
                    // by matches counts the same as a timeout.
                    loadPreferences()?.takeIf(matches)
                }
                if (persisted == null) {
                    // Timed out, or the stored value did not match what was written.
                    _uiState.update {
                        it.copy(errorText = "设置保存结果尚未核实，请重新核实后再操作")
                    }
                } else {
                    confirmedPreferences = persisted
                    _uiState.update {
                        withPreferences(it, persisted).copy(errorText = null)
                    }
                    onConfirmed()
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as a save failure.
                throw e
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        saveError = "设置保存失败，请检查存储后重试",
                        errorText = "设置保存失败，请检查存储后重试"
                    )
                }
            } finally {
                _uiState.update { it.copy(isSaving = false) }
                // Re-reads only when the initial read has completed and reported no error.
                if (
                    (preferenceReadJob?.isCompleted == true) &&
                    _uiState.value.preferencesError == null
                ) {
                    readPreferences()
                }
            }
        }
    }

    private fun togglePreference(
        current: Boolean,
        updateState: (Boolean) -> Unit,
        persist: suspend (Boolean) -> Unit
    ) {
        val next = !current
        updateState(next)
        savePreference(
            write = { persist(next) }
        )
    }

    private fun qnOf(label: String): Int = when (label) {
        "自动" -> 0
        "480P" -> 32
        "720P" -> 64
        "1080P 高码率" -> 112
        "4K" -> 120
        else -> 80
    }

    /**
     * Unknown codes fall back to 1080P, which qnOf maps to 80.
     */
    private fun labelOf(qn: Int): String = when (qn) {
        0 -> "自动"
        32 -> "480P"
        64 -> "720P"
        112 -> "1080P 高码率"
        120 -> "4K"
        else -> "1080P"
    }

    private fun langCodeOf(label: String): String = when (label) {
        "日文" -> "ja-JP"
        "英文" -> "en-US"
        "关闭" -> "off"
        "不选择" -> ""
        else -> "zh-Hans"
    }

    /**
     * Every other code, including "off", shows as 中文.
     */
    private fun langLabelOf(code: String): String = when (code) {
        "ja", "ja-JP" -> "日文"
        "en", "en-US" -> "英文"
        else -> "中文"
    }

    private fun modeCodeOf(label: String): String = when (label) {
        "列表循环" -> "LOOP_LIST"
        "单集循环" -> "LOOP_SINGLE"
        else -> "SEQUENCE"
    }

    private fun modeLabelOf(code: String?): String = when (code) {
        "LOOP_LIST" -> "列表循环"
        "LOOP_SINGLE" -> "单集循环"
        else -> "顺序播放"
    }
}
