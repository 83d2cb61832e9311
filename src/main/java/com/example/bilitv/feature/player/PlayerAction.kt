/*
 * Defines the closed set of requests the player feature can receive, as immutable values. They
 * cover entering content by bvid, aid, season or collection; queue and favorite-folder navigation;
 * playback, seeking and remote scrubbing; overlays; subtitle, danmaku, video and audio settings;
 * and like, coin and favorite interactions. Each action only carries data, and nothing here runs
 * when one is created.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.model.VideoScaleMode

/**
 * Because the interface is sealed, the compiler can check that a `when` over PlayerAction covers
 * all of its subtypes.
 */
sealed interface PlayerAction {
    /**
     * cid defaults to null, so this action can be built from a bvid alone.
     */
    data class Enter(
        val bvid: String,
        val cid: Long? = null
    ) : PlayerAction
    data class EnterByAid(val aid: Long) : PlayerAction
    /**
     * Only seasonId is required, and epId defaults to null.
     */
    data class EnterPgc(
        val seasonId: Long,
        val epId: Long? = null
    ) : PlayerAction
    data class EnterCollection(
        val bvid: String,
        val cid: Long? = null
    ) : PlayerAction

    /**
     * Each data object has a single instance with structural equals and a toString of its name, so
     * it can be compared and logged directly.
     */
    data object Retry : PlayerAction
    data object PlayNext : PlayerAction
    data object ShowCollectionQueue : PlayerAction
    data object DismissCollectionQueue : PlayerAction
    data object RetryFavoriteFolders : PlayerAction
    data object DismissFavoriteFolderPicker : PlayerAction
    data class SelectFavoriteFolder(val folderId: Long) : PlayerAction
    data class SelectCollectionItem(val index: Int) : PlayerAction
    data object CancelCollectionLoad : PlayerAction
    data object PlayPrev : PlayerAction
    data object Replay : PlayerAction
    data object Play : PlayerAction
    data object Pause : PlayerAction
    data object TogglePlayPause : PlayerAction
    data object Rewind : PlayerAction
    data object FastForward : PlayerAction
    /**
     * positionMs is a Long, and this constructor does not check it against any duration.
     */
    data class Seek(val positionMs: Long) : PlayerAction
    data class TouchSeek(val direction: Int) : PlayerAction
    data class BeginRemoteScrub(val direction: Int) : PlayerAction
    data class StepRemoteScrub(val direction: Int) : PlayerAction
    data class FinishRemoteScrub(val commit: Boolean) : PlayerAction
    data object ToggleControls : PlayerAction
    data object ToggleSettingsPanel : PlayerAction
    data object ToggleDiagnosticsOverlay : PlayerAction
    data object ToggleLock : PlayerAction
    data object RetryPlaybackDefaults : PlayerAction
    data class SelectPlayMode(val mode: PlayMode) : PlayerAction
    data object CyclePlayMode : PlayerAction
    data class SetSubtitleMode(val mode: SubtitleMode) : PlayerAction
    /**
     * None of the settings constructors check a range, so any Int or Float value is accepted as
     * given.
     */
    data class SetSubtitleFontSize(val percentage: Int) : PlayerAction
    data object ToggleSubtitleOutline : PlayerAction
    data class SetSubtitleBackgroundAlpha(val alpha: Float) : PlayerAction

    data class SetSubtitleTimeOffsetMs(val offsetMs: Int) : PlayerAction

    data class SetVideoAspectRatio(val ratio: VideoAspectRatio) : PlayerAction

    data class SetVideoScaleMode(val mode: VideoScaleMode) : PlayerAction
    data class ChangeAudioTrackPreference(val preference: AudioTrackPreference) : PlayerAction

    data object ToggleDanmaku : PlayerAction
    /**
     * The danmaku values are stored unchecked, like the subtitle values above.
     */
    data class SetDanmakuLaneCount(val value: Int) : PlayerAction
    data class SetDanmakuScreenArea(val percent: Int) : PlayerAction
    data class SetDanmakuSizeScale(val value: Float) : PlayerAction
    data class SetDanmakuSpeedScale(val value: Float) : PlayerAction
    data class SetDanmakuOutline(val enabled: Boolean) : PlayerAction
    data class SetDanmakuAlpha(val value: Float) : PlayerAction
    data class ChangeSpeed(val speed: Float) : PlayerAction
    data object CycleSpeed : PlayerAction
    /**
     * Data class equality compares both fields, so two actions with the same qn but different
     * labels are not equal.
     */
    data class ChangeQuality(val qn: Int, val label: String) : PlayerAction
    data object ToggleLike : PlayerAction
    data object ToggleCoin : PlayerAction
    data object ToggleFavorite : PlayerAction
    data class SelectCoinNumber(val number: Int) : PlayerAction
    data object ConfirmCoin : PlayerAction
    data object DismissCoinConfirmation : PlayerAction
    /**
     * The index fields here and in SelectCollectionItem are plain Ints with no bounds check at
     * construction.
     */
    data class SelectPage(val index: Int) : PlayerAction
    data class SelectSubtitle(val index: Int) : PlayerAction
    data object ToggleSubtitle : PlayerAction
}
