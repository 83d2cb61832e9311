/*
 * Contract for one player session: observable flows for playback state, audio track choice,
 * diagnostics and the current video input format, plus commands to prepare on-demand or live
 * sources, control transport and audio, attach a video output and release. Sessions are obtained
 * through PlaybackSessionFactory.
 */
package com.example.bilitv.core.player

import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.PlaybackDescriptor
import com.example.bilitv.core.model.PlaybackState
import kotlinx.coroutines.flow.StateFlow

interface PlaybackSession {
    val state: StateFlow<PlaybackState>
    val audioTrackSelection: StateFlow<PlaybackAudioTrackSelection>
    val diagnostics: StateFlow<PlaybackDiagnostics>
    val videoInputFormat: StateFlow<PlaybackVideoInputFormat?>
    val lastVideoTrackSelection: VideoTrackSelection
    fun isInitialized(): Boolean
    fun isPlaying(): Boolean?
    fun prepare(
        descriptor: PlaybackDescriptor,
        requestedQn: Int? = null,
        codecPreference: String = "AVC",
    )
    /**
     * Unlike prepare, this takes a resume position and whether to start playing, and it plays by
     * default.
     */
    fun switchSource(
        descriptor: PlaybackDescriptor,
        resumePositionMs: Long,
        requestedQn: Int? = null,
        codecPreference: String = "AVC",
        playWhenReady: Boolean = true,
    )
    fun prepareLive(url: String)
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun currentPosition(): Long
    fun currentDurationMs(): Long?
    fun setAudioTrackPreference(preference: AudioTrackPreference)
    fun setAudioLevelingMode(mode: AudioLevelingMode)
    /**
     * Takes the descriptor, the failed track id and the current preference string, and returns
     * another preference string or null.
     */
    fun alternativeCodecPreference(
        descriptor: PlaybackDescriptor,
        failedTrackId: Int?,
        currentPreference: String,
    ): String?
    fun setPlaybackSpeed(speed: Float)
    fun bindTextureView(textureView: TextureView)
    fun bindSurfaceView(surfaceView: SurfaceView)
    fun bindSurface(surface: Surface?)
    fun release()
}
