/*
 * Drives one media3 ExoPlayer behind PlaybackSession and reports its progress through StateFlows
 * for playback state, video input format, chosen audio track and diagnostics. prepare and
 * prepareLive first call release and then build a fresh player, so at most one player is held at a
 * time; switchSource instead swaps the source on the current player. For descriptor playback,
 * BiliMediaSourceFactory picks video and audio tracks from the dash lists and builds the source,
 * and the listeners from attachListener turn player callbacks into PlaybackState values. Audio
 * leveling follows the player's audio session id, with a LoudnessEnhancer that is rebuilt whenever
 * the session changes. Bound texture or surface views are remembered so each new player is
 * attached to them.
 */
package com.example.bilitv.core.player

import android.content.Context
import android.media.audiofx.AudioEffect
import android.media.audiofx.LoudnessEnhancer
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@androidx.media3.common.util.UnstableApi
class PlaybackController(private val context: Context) : PlaybackSession {

    private var player: ExoPlayer? = null
    /**
     * Starts as Idle and returns to Idle on release; the buffering branch of the listener checks
     * for Idle before overwriting it.
     */
    private val _state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    override val state: StateFlow<PlaybackState> = _state
    private val _videoInputFormat = MutableStateFlow<PlaybackVideoInputFormat?>(null)
    override val videoInputFormat: StateFlow<PlaybackVideoInputFormat?> = _videoInputFormat.asStateFlow()

    private val _audioTrackSelection = MutableStateFlow(PlaybackAudioTrackSelection())
    override val audioTrackSelection: StateFlow<PlaybackAudioTrackSelection> = _audioTrackSelection.asStateFlow()
    /**
     * Uses elapsedRealtime as its clock; its snapshots reach _diagnostics only through
     * publishDiagnostics, which keeps the current audio leveling status.
     */
    private val diagnosticsAccumulator = PlaybackDiagnosticsAccumulator(SystemClock::elapsedRealtime)
    private val _diagnostics = MutableStateFlow(diagnosticsAccumulator.snapshot())
    override val diagnostics: StateFlow<PlaybackDiagnostics> = _diagnostics.asStateFlow()

    private val mediaSourceFactory = BiliMediaSourceFactory(context)
    private var audioTrackPreference = AudioTrackPreference.AUTO
    private var audioLevelingMode = AudioLevelingMode.OFF
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Zero means no session is known yet, and release sets it back to zero so the next session id
     * always differs.
     */
    private var audioSessionId = 0
    private val screenAwake = PlaybackScreenAwake()

    private var boundTextureView: TextureView? = null
    private var boundSurfaceView: SurfaceView? = null

    /**
     * Written by prepare and switchSource; alternativeCodecPreference uses it to find the track
     * that failed.
     */
    override var lastVideoTrackSelection: VideoTrackSelection = VideoTrackSelection(track = null)
        private set

    override fun currentPosition(): Long = player?.currentPosition ?: 0L

    override fun isInitialized(): Boolean = player != null

    /**
     * The player reports a negative duration while it is still unknown, so that case reads as 0;
     * null comes only when no player exists.
     */
    override fun currentDurationMs(): Long? = player?.duration?.coerceAtLeast(0L)

    override fun isPlaying(): Boolean? = player?.isPlaying

    /**
     * Only stored: it is read by the next prepare or switchSource and does not change tracks
     * already playing.
     */
    override fun setAudioTrackPreference(preference: AudioTrackPreference) {
        audioTrackPreference = preference
    }

    override fun setAudioLevelingMode(mode: AudioLevelingMode) {
        // Skipping a repeated mode avoids rebuilding the enhancer and rewriting the leveling
        // status.
        if (audioLevelingMode == mode) return
        audioLevelingMode = mode
        applyAudioLeveling()
    }

    override fun alternativeCodecPreference(
        descriptor: PlaybackDescriptor,
        failedTrackId: Int?,
        currentPreference: String,
    ): String? {
        val videoTracks = descriptor.dash?.video.orEmpty()
        // Prefers the remembered selection when its id matches and it is still in this
        // descriptor's list; otherwise it searches by id, and singleOrNull gives null when no
        // track, or more than one, has that id.
        val failedTrack = lastVideoTrackSelection.track
            ?.takeIf { it.id == failedTrackId && it in videoTracks }
            ?: videoTracks.singleOrNull { it.id == failedTrackId }
        return mediaSourceFactory.alternativeCodecPreference(videoTracks, failedTrack)
    }

    override fun prepare(descriptor: PlaybackDescriptor, requestedQn: Int?, codecPreference: String) {
        // Release runs first so the old player is freed and every flow is back at its default
        // before the new player exists.
        release()
        val exo = createPlayer()
        player = exo
        _state.value = PlaybackState.Resolving(descriptor.contentKey)

        // A descriptor without dash gets a selection with no track, and buildSource then receives
        // null tracks.
        val videoSelection = descriptor.dash?.let {
            mediaSourceFactory.selectVideoTrack(it.video, requestedQn, codecPreference)
        } ?: VideoTrackSelection(track = null)
        lastVideoTrackSelection = videoSelection
        val audioSelection = mediaSourceFactory.selectAudioTrack(
            descriptor.dash?.audio ?: emptyList(),
            audioTrackPreference,
        )
        _audioTrackSelection.value = audioSelection

        exo.setMediaSource(
            mediaSourceFactory.buildSource(
                descriptor,
                videoSelection.track,
                audioSelection.track,
            )
        )
        // Set before the listener is attached, so the first buffering callback sees a non-Idle
        // state and updates the position.
        _state.value = PlaybackState.Buffering(0L)
        // Attached after the source is set but before prepare, so every state change caused by
        // prepare is observed.
        attachListener(exo)
        exo.prepare()
    }

    override fun switchSource(
        descriptor: PlaybackDescriptor,
        resumePositionMs: Long,
        requestedQn: Int?,
        codecPreference: String,
        playWhenReady: Boolean,
    ) {
        // Does nothing without a player; unlike prepare it keeps the player, its listeners, bound
        // views and audio session.
        val exo = player ?: return
        val videoSelection = descriptor.dash?.let {
            mediaSourceFactory.selectVideoTrack(it.video, requestedQn, codecPreference)
        } ?: VideoTrackSelection(track = null)
        val audioSelection = mediaSourceFactory.selectAudioTrack(
            descriptor.dash?.audio ?: emptyList(),
            audioTrackPreference,
        )
        exo.setMediaSource(
            mediaSourceFactory.buildSource(
                descriptor,
                videoSelection.track,
                audioSelection.track,
            )
        )
        // Counters and format from the old source are cleared so they are not mixed with figures
        // from the new one.
        resetDiagnostics()
        _videoInputFormat.value = null
        _state.value = PlaybackState.Buffering(resumePositionMs)
        lastVideoTrackSelection = videoSelection
        _audioTrackSelection.value = audioSelection
        exo.prepare()
        // The seek comes after prepare; a resume position of 0 or less starts at the beginning.
        if (resumePositionMs > 0L) {
            exo.seekTo(resumePositionMs)
        }
        exo.playWhenReady = playWhenReady
    }

    override fun prepareLive(url: String) {
        release()
        // Set after release, because release resets the audio track selection to its default.
        _audioTrackSelection.value = PlaybackAudioTrackSelection(
            summary = "直播音轨由媒体流自动选择",
        )
        val exo = createPlayer()
        player = exo
        _state.value = PlaybackState.Buffering(0L)

        // These headers and the redirect rule apply to every request made for the live stream.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 14; TV) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36")
            .setDefaultRequestProperties(mapOf("Referer" to "https://live.bilibili.com"))
            .setAllowCrossProtocolRedirects(true)

        // URLs containing ".m3u8" or "hls" use HlsMediaSource, everything else ProgressiveMediaSource
        val mediaItem = MediaItem.fromUri(url)
        val mediaSource: androidx.media3.exoplayer.source.MediaSource =
            if (url.contains(".m3u8", ignoreCase = true) || url.contains("hls", ignoreCase = true)) {
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            } else {
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            }

        exo.setMediaSource(mediaSource)
        attachListener(exo)
        exo.prepare()
        exo.playWhenReady = true
    }

    private fun attachListener(exoPlayer: ExoPlayer) {
        // Dropped frame counts go to the diagnostics accumulator, and each new decoder input
        // format replaces the published video format.
        exoPlayer.addAnalyticsListener(object : AnalyticsListener {
            override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
                publishDiagnostics(diagnosticsAccumulator.addDroppedVideoFrames(droppedFrames))
            }

            override fun onVideoInputFormatChanged(
                eventTime: AnalyticsListener.EventTime,
                format: Format,
                decoderReuseEvaluation: androidx.media3.exoplayer.DecoderReuseEvaluation?,
            ) {
                _videoInputFormat.value = format.toPlaybackVideoInputFormat()
            }
        })
        exoPlayer.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // Ignores events from a player that is no longer current; release clears the field
                // before releasing the player.
                if (this@PlaybackController.player !== exoPlayer) return
                screenAwake.update(
                    playWhenReady = player.playWhenReady,
                    playbackState = player.playbackState,
                    playbackSuppressed = player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE,
                    hasError = player.playerError != null,
                )
            }

            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                onAudioSessionChanged(audioSessionId)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                publishDiagnostics(diagnosticsAccumulator.setBuffering(playbackState == Player.STATE_BUFFERING))
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        // An Idle state is left alone, so a buffering callback cannot bring back a
                        // session that was released.
                        if (_state.value !is PlaybackState.Idle) {
                            _state.value = PlaybackState.Buffering(exoPlayer.currentPosition)
                        }
                    }
                    Player.STATE_READY -> {
                        // Unknown duration is negative, so it is clamped to 0 before being
                        // published.
                        val duration = exoPlayer.duration.coerceAtLeast(0L)
                        _state.value = PlaybackState.Ready(
                            positionMs = exoPlayer.currentPosition,
                            durationMs = duration,
                            playing = exoPlayer.isPlaying,
                            controlsVisible = true,
                        )
                    }
                    Player.STATE_ENDED -> {
                        _state.value = PlaybackState.Ended(exoPlayer.duration.coerceAtLeast(0L))
                    }
                }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Rotation is passed as 0; when no ratio can be resolved the published format
                // stays unchanged.
                resolveVideoAspectRatio(
                    width = videoSize.width,
                    height = videoSize.height,
                    pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio,
                    rotationDegrees = 0,
                )?.let { ratio ->
                    val current = _videoInputFormat.value
                    // A known format only gets its aspect ratio replaced; before any input format
                    // arrives, a minimal one is built from the frame size and ratio, with its
                    // other fields null.
                    _videoInputFormat.value = current?.copy(displayAspectRatio = ratio)
                        ?: PlaybackVideoInputFormat(
                            null,
                            null,
                            videoSize.width,
                            videoSize.height,
                            null,
                            null,
                            ratio,
                        )
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                val current = _state.value
                // Play and pause changes are only recorded once the state is Ready; other states
                // ignore them.
                if (current is PlaybackState.Ready) {
                    _state.value = current.copy(playing = isPlaying)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                val reason = classifyPlaybackError(error)
                _state.value = PlaybackState.Error(
                    kind = reason,
                    recoverable = reason != "DecoderUnsupported",
                    detail = error.errorCodeName,
                )
            }
        })
    }

    override fun play() {
        player?.play()
    }

    override fun pause() {
        player?.pause()
    }

    override fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    override fun setPlaybackSpeed(speed: Float) {
        player?.apply {
            // withSpeed keeps the current pitch and replaces only the speed.
            playbackParameters = (playbackParameters)?.withSpeed(speed) ?: PlaybackParameters(speed)
        }
    }

    override fun release() {
        // The enhancer is freed and the session reset before applyAudioLeveling, so the published
        // status reflects having no session.
        releaseAudioEnhancer()
        audioSessionId = 0
        applyAudioLeveling()
        val current = player
        // Cleared before release so the onEvents guard drops any callbacks the old player fires
        // while releasing.
        player = null
        screenAwake.clear()
        current?.release()
        resetDiagnostics()
        _videoInputFormat.value = null
        _audioTrackSelection.value = PlaybackAudioTrackSelection()
        _state.value = PlaybackState.Idle
    }

    private fun resetDiagnostics() {
        publishDiagnostics(diagnosticsAccumulator.reset())
    }

    private fun publishDiagnostics(value: PlaybackDiagnostics) {
        // Accumulator snapshots do not carry the leveling status, so the current one is copied in
        // to avoid losing it.
        _diagnostics.value = value.copy(audioLevelingStatus = _diagnostics.value.audioLevelingStatus)
    }

    override fun bindTextureView(textureView: TextureView) {
        // Only one kind of view is remembered at a time; binding one clears the other so
        // createPlayer attaches just that one.
        boundTextureView = textureView
        boundSurfaceView = null
        screenAwake.bind(textureView)
        player?.setVideoTextureView(textureView)
    }

    override fun bindSurfaceView(surfaceView: SurfaceView) {
        boundSurfaceView = surfaceView
        boundTextureView = null
        screenAwake.bind(surfaceView)
        player?.setVideoSurfaceView(surfaceView)
    }

    /**
     * The surface is not remembered, so a player built by a later prepare does not get it.
     */
    override fun bindSurface(surface: Surface?) {
        player?.setVideoSurface(surface)
    }

    private fun createPlayer(): ExoPlayer {
        val exo = ExoPlayer.Builder(context).build()
        // A new player is built for every prepare, so the remembered texture or surface view is
        // attached again here.
        boundTextureView?.let { exo.setVideoTextureView(it) }
        boundSurfaceView?.let { exo.setVideoSurfaceView(it) }
        try {
            // A failure here is logged and the player is still returned with its default scaling.
            exo.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
        } catch (e: Exception) {
            Log.w("Playback", "setVideoScalingMode(CROPPING) unsupported: ${e.message}")
        }
        return exo
    }

    private fun onAudioSessionChanged(sessionId: Int) {
        // A repeated session id is ignored so the existing enhancer is kept.
        if (audioSessionId == sessionId) return
        releaseAudioEnhancer()
        audioSessionId = sessionId
        applyAudioLeveling()
    }

    private fun applyAudioLeveling() {
        val mode = audioLevelingMode
        val status = applyAudioLevelingStatus(
            mode = mode,
            sessionId = audioSessionId,
        ) {
            // The enhancer is created lazily for the current session and reused on later calls;
            // both check calls throw IllegalStateException when the effect is not reported as
            // enabled.
            val enhancer = loudnessEnhancer
                ?: LoudnessEnhancer(audioSessionId).also { loudnessEnhancer = it }
            enhancer.setTargetGain(mode.targetGainMb)
            check(enhancer.setEnabled(true) == AudioEffect.SUCCESS)
            check(enhancer.enabled)
        }
        // Any result other than ENABLED frees the enhancer, so the next attempt builds a new one.
        if (status.result != AudioLevelingResult.ENABLED) releaseAudioEnhancer()
        // Written directly rather than through publishDiagnostics, because this status is the
        // field that publishDiagnostics preserves.
        _diagnostics.value = _diagnostics.value.copy(audioLevelingStatus = status)
    }

    private fun releaseAudioEnhancer() {
        try {
            loudnessEnhancer?.release()
        } catch (error: Exception) {
            Log.w("Playback", "Failed to release audio effect", error)
        } finally {
            // The reference is cleared even if release throws, so a broken effect is never reused.
            loudnessEnhancer = null
        }
    }

}
