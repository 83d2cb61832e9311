/*
 * Holds the whole screen state of the video player as one immutable value: playback status,
 * overlay and panel visibility, quality and codec choices, audio and subtitle tracks, danmaku
 * styling, page and collection navigation, the current video ids, and like, coin and favorite
 * status. Every property has a default, so PlayerUiState() is a usable idle starting point with
 * controls shown, nothing loaded and no error. Because it is a data class, a change is made by
 * copy with the altered fields, which yields a new instance. Two states compare equal only when
 * every field matches.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.content.FavoriteFolder
import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.PlaybackEndAction
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.QualityOption
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.SubtitleTrack
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.model.VideoCollection
import com.example.bilitv.core.model.VideoPage
import com.example.bilitv.core.model.VideoScaleMode
import com.example.bilitv.core.player.AudioLevelingStatus

/**
 * Defaults are meant to hold together before any content arrives. Pages and subtitleTracks start
 * empty, so currentPageIndex 0 points at no page and selectedSubtitleIndex -1 selects no track;
 * code reading pages[currentPageIndex] must check the list first. Nullable fields use null for
 * "not known yet" or "no problem": playbackDefaults, the error strings, and the confirmed or
 * actual track fields. Those confirmed and actual fields are kept apart from the requested values
 * quality, audioTrackPreference and selectedSubtitleTrackId. The default speed 1f is one of the
 * seven entries in availableSpeeds, which run from 0.5f to 2f.
 */
data class PlayerUiState(
    val playbackDefaults: UserPreferences? = null,
    val playbackDefaultsLoadError: String? = null,
    val playbackDefaultsSavingId: String? = null,
    val playbackDefaultsSaveError: String? = null,
    val playbackState: PlaybackState = PlaybackState.Idle,
    val controlsVisible: Boolean = true,
    val settingsPanelVisible: Boolean = false,
    val modalReturnToSettings: Boolean = false,
    val locked: Boolean = false,
    val title: String = "",
    val quality: String = "自动",
    val qualitySwitchRequest: String? = null,
    val qualitySwitchError: String? = null,
    val diagnosticsOverlayEnabled: Boolean = false,
    val droppedVideoFrames: Long = 0,
    val bufferingEvents: Int = 0,
    val bufferingDurationMs: Long = 0,
    val isBuffering: Boolean = false,
    val qualityFallbackReason: String? = null,
    val actualVideoTrackId: Int? = null,
    val confirmedVideoQualityQn: Int? = null,
    val confirmedVideoQuality: String? = null,
    val actualVideoTrackSummary: String? = null,
    val inputVideoFormatSummary: String? = null,
    val sourceVideoAspectRatio: Float? = null,
    val videoAspectRatio: VideoAspectRatio = VideoAspectRatio.AUTO,
    val videoScaleMode: VideoScaleMode = VideoScaleMode.FIT,
    val codecPreference: String = "AVC",
    val audioTrackPreference: AudioTrackPreference = AudioTrackPreference.AUTO,
    val audioTrackSummary: String = "尚未选择音轨",
    val confirmedAudioTrackPreference: AudioTrackPreference? = null,
    val audioTrackFallbackReason: String? = null,
    val audioLevelingStatus: AudioLevelingStatus = AudioLevelingStatus(),
    val qualityOptions: List<QualityOption> = emptyList(),
    val speed: Float = 1f,
    val remoteSeekSeconds: Int = 10,
    val touchSeekSeconds: Int = 10,
    val controlsHideSeconds: Int = 15,
    val showPageButtons: Boolean = true,
    val showSeekButtons: Boolean = true,
    val showDanmakuButton: Boolean = true,
    val showBottomProgress: Boolean = false,
    val doubleTapToSeekEnabled: Boolean = true,
    val continuousFastForward: Boolean = true,
    val confirmPlaybackExit: Boolean = true,
    val simpleKeyMode: Boolean = false,
    val availableSpeeds: List<Float> = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f),
    val playMode: PlayMode = PlayMode.SEQUENCE,
    val playbackEndAction: PlaybackEndAction = PlaybackEndAction.STAY,
    val playbackEndActionReady: Boolean = false,
    val pages: List<VideoPage> = emptyList(),
    val currentPageIndex: Int = 0,
    val collectionMode: Boolean = false,
    val collection: VideoCollection? = null,
    val currentCollectionIndex: Int = 0,
    val collectionLoadProgress: CollectionLoadProgress? = null,
    val collectionPickerVisible: Boolean = false,
    val currentBvid: String = "",
    val currentAid: Long = 0L,
    val currentCid: Long = 0L,
    val checkpointWarning: String? = null,
    val ownerName: String = "",
    val ownerAvatar: String = "",
    val isLiked: Boolean = false,
    val isCoined: Boolean = false,
    val coinCount: Int = 0,
    val defaultCoinNumber: Int = 1,
    val selectedCoinNumber: Int = 1,
    val coinConfirmationVisible: Boolean = false,
    val coinActionInProgress: Boolean = false,
    val isFavorite: Boolean = false,
    val interactionStatusLoaded: Boolean = false,
    val favoriteFolderPickerVisible: Boolean = false,
    val favoriteFolderRemovalMode: Boolean = false,
    val favoriteFolders: List<FavoriteFolder> = emptyList(),
    val favoriteFoldersLoading: Boolean = false,
    val favoriteFolderError: String? = null,
    val favoriteActionInProgress: Boolean = false,
    val resumePlayback: Boolean = true,
    val isPgc: Boolean = false,
    val danmakuEnabled: Boolean = true,
    val danmakuAlpha: Float = 0.8f,
    val danmakuSizeScale: Float = 1f,
    val danmakuLaneCount: Int = 8,
    val danmakuScreenAreaPercent: Int = 50,
    val danmakuLowPowerMode: Boolean = false,
    val danmakuSpeedScale: Float = 1f,
    val danmakuOutlineEnabled: Boolean = true,
    val subtitleEnabled: Boolean = false,
    val subtitleMode: SubtitleMode = SubtitleMode.OFF,
    val subtitleTracks: List<SubtitleTrack> = emptyList(),
    val selectedSubtitleIndex: Int = -1,
    val selectedSubtitleTrackId: Long? = null,
    val actualSubtitleTrackId: Long? = null,
    val subtitleLoading: Boolean = false,
    val subtitleLoadError: String? = null,
    val subtitleLanguage: String = "zh-Hans",
    val subtitleSecondaryLanguage: String = "",
    val subtitleTimeOffsetMs: Int = 0,
    val subtitleFontSize: Int = 100,
    val subtitleBackgroundAlpha: Float = 0.5f,
    val subtitleOutlineEnabled: Boolean = true,
    val error: String? = null
)
