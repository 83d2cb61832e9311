package com.example.bilitv.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.PlaybackCheckpointRepository
import com.example.bilitv.core.content.PlaybackCheckpointWriter
import com.example.bilitv.core.content.SubtitleRepository
import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.danmaku.DanmakuScheduler
import com.example.bilitv.core.danmaku.DanmakuSource
import com.example.bilitv.core.datastore.UserPreferencesStore
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DanmakuSmartFilterLevel
import com.example.bilitv.core.model.PgcEpisode
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.player.PlaybackSession
import com.example.bilitv.core.player.PlaybackSessionFactory
import com.example.bilitv.core.subtitle.SubtitleCueTimeline
import javax.inject.Inject
import kotlin.Pair
import kotlin.Unit
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Most state here is internal rather than private, so other files in the same module can read and
 * change it directly. The private fields can only be touched from inside this class.
 */
class PlayerViewModel @Inject constructor(
    internal val videoRepository: VideoRepository,
    internal val accountRepository: AccountRepository,
    internal val sessionRepository: SessionRepository,
    internal val checkpointRepository: PlaybackCheckpointRepository,
    private val checkpointWriter: PlaybackCheckpointWriter,
    private val playbackSessionFactory: PlaybackSessionFactory,
    private val subtitleRepository: SubtitleRepository,
    private val danmakuRepository: DanmakuSource,
    internal val userPreferencesRepository: UserPreferencesStore,
) : ViewModel() {
    private var addressRefreshAttempted = false
    internal var awaitingNewMedia = false
    internal var checkpointJob: Job? = null
    private var collectionRequest: Pair<String, Long>? = null
    private var controlsHideJob: Job? = null
    internal var currentDescriptor: PlaybackDescriptor? = null
    internal var currentDurationMs = 0L
    internal var currentPgcAid = 0L
    internal var currentPgcCid = 0L
    internal var currentPgcEpId = 0L
    internal var currentSeasonId = 0L
    private var danmakuJob: Job? = null
    private var decoderFallbackAttempted = false
    internal var favoriteJob: Job? = null
    internal var interactionJob: Job? = null
    internal var pendingCollectionLoad: CollectionPageLoad? = null
    private var pendingSeekDirection = 0
    private var pendingSeekTargetMs: Long? = null
    internal var playModeSessionOverride = false
    internal var preparingQualitySourceLabel: String? = null
    // Set while a source is rebuilt for another quality, so the old playback state can be restored.
    internal var qualitySourceRecovery: QualitySourceRecovery? = null
    internal var recoveringQualitySource = false
    private var remoteScrubDurationMs = 0L
    internal var remoteScrubTargetMs: Long? = null
    internal var requestedQualityQn: Int? = null
    internal var resumedFromCheckpoint = false
    internal var sourceGeneration = 0L
    internal var sourceHasBeenReady = false
    internal var sourceJob: Job? = null
    internal var sourcePreparationDeadline: Job? = null
    internal var subtitleGeneration = 0L
    internal var subtitleJob: Job? = null
    private var subtitlePreviewOffsetMs: Int? = null
    internal var subtitleTimeline: SubtitleCueTimeline? = null
    internal var timedOutSourcePositionMs: Long? = null
    internal var waitingForRebuffer = false

    /**
     * Each mutable flow has a private read-only twin made with asStateFlow. A holder of that twin
     * cannot cast it back and emit values.
     */
    internal val _uiState = MutableStateFlow(PlayerUiState())
    private val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()
    /**
     * The saver runs in viewModelScope, so any save still in progress is cancelled when the
     * ViewModel is cleared.
     */
    private val playbackDefaultsSaver = PlaybackDefaultsSaveCoordinator(viewModelScope, userPreferencesRepository)
    /**
     * CONFLATED keeps at most one pending element. Repeated retry signals before a receive
     * collapse into one, and send never suspends.
     */
    internal val playbackDefaultsRetry = Channel<Unit>(Channel.CONFLATED)
    /**
     * Adding an override key that is already present leaves the set unchanged, so a key is never
     * recorded twice.
     */
    internal val currentSettingsOverrides: MutableSet<String> = mutableSetOf()
    internal val _playbackClock = MutableStateFlow(PlayerPlaybackClock())
    private val playbackClock: StateFlow<PlayerPlaybackClock> = _playbackClock.asStateFlow()
    internal val _danmakuOverlayState = MutableStateFlow(PlayerDanmakuOverlayState())
    private val danmakuOverlayState: StateFlow<PlayerDanmakuOverlayState> = _danmakuOverlayState.asStateFlow()
    internal val _subtitleText = MutableStateFlow<String?>(null)
    private val subtitleText: StateFlow<String?> = _subtitleText.asStateFlow()
    /**
     * A single session is created during construction and kept for the whole life of the
     * ViewModel. The factory therefore runs as soon as the ViewModel is built.
     */
    internal val controller: PlaybackSession = playbackSessionFactory.create()
    internal val danmakuScheduler = DanmakuScheduler()
    internal var currentBvid: String? = null
    internal var currentPgcBvid: String? = null
    private var pgcEpisodes: List<PgcEpisode> = emptyList()
    internal var currentContentKey: String? = null
    private var checkpointAccountKey: String? = null
    internal var currentAid = 0L
    internal var currentCid = 0L
    internal var defaultQn = PlaybackVideoQuality.Max1080P
    internal var audioTrackPreference = AudioTrackPreference.Auto
    internal var audioLevelingMode = AudioLevelingMode.Smooth
    internal var configuredPlaybackSpeed = 1f
    internal var rememberPlaybackSpeed = false
    internal var defaultPlayMode = PlayMode.Local
    private var currentSourceCodecPreference: String? = null
    internal var currentSourceAudioPreference: AudioTrackPreference = AudioTrackPreference.Auto
    internal var recoveringSourceLabel: String? = null
    internal var lastKnownPlaying = false
    internal val cachedSubtitleTimelines = SubtitleTimelineCache()
    private var lastEnabledSubtitleMode: SubtitleMode? = null
    internal var aiSubtitleAuto = false
    internal var danmakuScrollEnabled = true
    internal var danmakuTopEnabled = true
    internal var danmakuBottomEnabled = true
    internal var danmakuColorEnabled = true
    /**
     * lateinit gives no default value. Reading this before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var danmakuSmartFilterLevel: DanmakuSmartFilterLevel
    internal var danmakuExactBlockedWords: List<String> = emptyList()
    internal var danmakuContainsBlockedWords: List<String> = emptyList()
    /**
     * Set semantics make repeat additions of the same key a no-op. A key is counted once no matter
     * how often it is added.
     */
    private val loadedSegments: MutableSet<Int> = mutableSetOf()
    private val likeOperationsInFlight: MutableSet<String> = mutableSetOf()
    private val coinOperationsInFlight: MutableSet<String> = mutableSetOf()
    private val uncertainCoinAttempts: MutableSet<String> = mutableSetOf()
    private val confirmedCoinAttempts: MutableSet<String> = mutableSetOf()
    internal val favoriteOperationsInFlight: MutableSet<String> = mutableSetOf()
    internal var observedInteractionAccountKey: String? = null
    private var playbackClockJob: Job? = null
    private var settingsReturnControlsVisible = false

}
