package com.example.bilitv.core.player

import com.example.bilitv.core.model.DashTrack

/**
 * 轨道选择结果。
 *
 * [track] 为选中的视频轨道；[fallbackReason] 记录降级选择的原因。
 */
data class VideoTrackSelection(
    val track: DashTrack?,
    val fallbackReason: String? = null,
)
