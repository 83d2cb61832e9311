/*
 * Declares a closed set of action values for a live player: data objects carry nothing, and data
 * classes carry the value the action needs. Because the interface is sealed, a `when` over these
 * actions can cover every case without an `else` branch.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.model.VideoAspectRatio

/**
 * Adding a subtype here makes every exhaustive `when` over this interface fail to compile until it
 * handles the new case.
 */
sealed interface LivePlayerAction {
    /**
     * Equality compares `roomId` and `title`, so two `Enter` values with the same pair are equal.
     */
    data class Enter(val roomId: Long, val title: String) : LivePlayerAction
    data object Retry : LivePlayerAction
    data object ToggleControls : LivePlayerAction
    data object HideControls : LivePlayerAction
    data object TogglePlayPause : LivePlayerAction
    data object TogglePlaybackState : LivePlayerAction
    data object Play : LivePlayerAction
    data object Pause : LivePlayerAction
    data object UserPause : LivePlayerAction
    data object Resume : LivePlayerAction
    data class ChangeDefaultLiveQuality(val qn: Int) : LivePlayerAction
    data class ChangeDefaultLiveLineIndex(val index: Int) : LivePlayerAction
    data class ChangeDefaultLiveAspectRatio(val ratio: VideoAspectRatio) : LivePlayerAction
    data class ChangeAutoReconnectLive(val enabled: Boolean) : LivePlayerAction
    data object ToggleQualityMenu : LivePlayerAction
    data object ToggleLineMenu : LivePlayerAction
    data object CloseQualityMenu : LivePlayerAction
    data object CloseLineMenu : LivePlayerAction
    data class SelectLiveQuality(val qn: Int) : LivePlayerAction
    /**
     * The `id` is nullable, so a handler must accept null as well as a string.
     */
    data class SelectLiveLine(val id: String?) : LivePlayerAction
    data class SelectLiveAspectRatio(val ratio: VideoAspectRatio) : LivePlayerAction
    /**
     * The `delta` has no range check here, so it may be negative, zero or larger than one.
     */
    data class MoveQualitySelection(val delta: Int) : LivePlayerAction
    data class MoveLineSelection(val delta: Int) : LivePlayerAction
    data object ApplyFocusedQuality : LivePlayerAction
    data object ApplyFocusedLine : LivePlayerAction
    data object ToggleRoomDanmaku : LivePlayerAction
    data class SelectDanmakuArea(val percent: Int) : LivePlayerAction
}
