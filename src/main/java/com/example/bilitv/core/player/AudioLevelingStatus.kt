package com.example.bilitv.core.player

import com.example.bilitv.core.model.AudioLevelingMode

/**
 * The requested leveling mode and what applying it achieved; the default is "off, nothing applied".
 */
data class AudioLevelingStatus(
    val requestedMode: AudioLevelingMode = AudioLevelingMode.OFF,
    val result: AudioLevelingResult = AudioLevelingResult.OFF,
    val description: String = "响度均衡已关闭",
)

/**
 * OFF needs no effect; any other mode needs an audio session (id 0 means none yet). enable builds
 * and turns on the effect; a failure there is reported as FAILED instead of being thrown.
 */
internal fun applyAudioLevelingStatus(
    mode: AudioLevelingMode,
    sessionId: Int,
    enable: () -> Unit,
): AudioLevelingStatus = when {
    mode == AudioLevelingMode.OFF -> AudioLevelingStatus()
    sessionId == 0 -> AudioLevelingStatus(mode, AudioLevelingResult.NO_SESSION, "等待音频会话后启用${mode.label}响度均衡")
    else -> try {
        enable()
        AudioLevelingStatus(mode, AudioLevelingResult.ENABLED, "已启用${mode.label}响度均衡")
    } catch (error: Exception) {
        AudioLevelingStatus(mode, AudioLevelingResult.FAILED, "设备不支持响度均衡，已按原音量播放")
    }
}
