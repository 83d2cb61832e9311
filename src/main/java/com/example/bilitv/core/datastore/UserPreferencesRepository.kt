/*
 * Persists the app's user settings in a Preferences DataStore and exposes them as a stream of
 * UserPreferences. Reads go through preferences, which is built from store.data. Writes go through
 * the update methods, each of which runs one DataStore edit transaction with a setter or a
 * prebuilt edit. resetPreferences and replacePreferences push a whole scope or object through a
 * single transaction. A few updates first snap their input onto a fixed set of allowed values, so
 * those methods never write an unlisted value. Because edit serialises transactions and suspends
 * until the write finishes, callers may fire updates from several coroutines without ordering
 * them.
 */
package com.example.bilitv.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.example.bilitv.core.model.AppStartPage
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DanmakuSmartFilterLevel
import com.example.bilitv.core.model.ImageQuality
import com.example.bilitv.core.model.NavigationOrder
import com.example.bilitv.core.model.PlaybackEndAction
import com.example.bilitv.core.model.PreferenceResetScope
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.ThemeMode
import com.example.bilitv.core.model.UiTextSize
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.model.VideoCardOpenMode
import com.example.bilitv.core.model.VideoCardSize
import com.example.bilitv.core.model.VideoScaleMode
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * Scoped as a singleton so injection hands out one repository over one store. The internal primary
 * constructor accepts any DataStore<Preferences>, so code in the same module can build a
 * repository over a store of its choice.
 */
@Singleton
class UserPreferencesRepository internal constructor(
    private val store: DataStore<Preferences>,
) : UserPreferencesStore {
    /**
     * Hilt injects through this constructor, which takes the store from the application Context's
     * dataStore property, so no Activity context is held.
     */
    @Inject
    constructor(@ApplicationContext context: Context) : this(context.dataStore)

    /**
     * Created once when the repository is built. Updates return nothing, so new values reach
     * callers only through this flow, after edit has committed them.
     */
    override val preferences: Flow<UserPreferences> = MappedUserPreferencesFlow(store.data)

    override suspend fun updateDefaultStartPage(page: AppStartPage) {
        // edit runs the lambda on a mutable copy of the current preferences and commits it
        // atomically. If the lambda or the disk write throws, nothing is saved and the exception
        // propagates to the caller of the update.
        store.edit { it.setDefaultStartPage(page) }
    }

    override suspend fun updateUiTextSize(size: UiTextSize) {
        // Some updates pass a prebuilt edit value instead of a lambda. edit takes it as its
        // transform, so it runs in the same kind of transaction as the lambda form.
        store.edit(UpdateUiTextSizeEdit(size))
    }

    override suspend fun updateVideoCardSize(size: VideoCardSize) {
        store.edit(UpdateVideoCardSizeEdit(size))
    }

    override suspend fun updateImageQuality(quality: ImageQuality) {
        store.edit { it.setImageQuality(quality) }
    }

    override suspend fun updateImageCacheLimitMb(limitMb: Int) {
        // Unsupported values fall back to the default.
        val value = limitMb.takeIf { it in setOf(0, 100, 300, 500) } ?: 0
        // Matching is exact: 200 is not listed, so it is stored as 0.
        store.edit { it.setImageCacheLimitMb(value) }
    }

    override suspend fun updateFullscreenApp(enabled: Boolean) {
        store.edit { it.setFullscreenApp(enabled) }
    }

    override suspend fun updateVideoCardOpenMode(mode: VideoCardOpenMode) {
        store.edit(UpdateVideoCardOpenModeEdit(mode))
    }

    override suspend fun updateNavigationOrder(order: NavigationOrder) {
        store.edit { it.setNavigationOrder(order) }
    }

    override suspend fun updateThemeMode(mode: ThemeMode) {
        store.edit(UpdateThemeModeEdit(mode))
    }

    override suspend fun updateShowCardViewCount(enabled: Boolean) {
        store.edit { it.setShowCardViewCount(enabled) }
    }

    override suspend fun updateShowCardDuration(enabled: Boolean) {
        store.edit { it.setShowCardDuration(enabled) }
    }

    override suspend fun updateShowCardPublishDate(enabled: Boolean) {
        store.edit { it.setShowCardPublishDate(enabled) }
    }

    override suspend fun resetPreferences(scope: PreferenceResetScope) {
        // The scope is passed straight to the helper, and the whole reset runs in one transaction,
        // so collectors of preferences never observe it half applied.
        store.edit { it.resetPreferences(scope) }
    }

    override suspend fun replacePreferences(preferences: UserPreferences) {
        // Every field of the given object is applied inside one transaction. A concurrent
        // single-setting update lands either wholly before or wholly after it.
        store.edit { it.replacePreferences(preferences) }
    }

    override suspend fun updateDefaultQuality(quality: Int) {
        // The quality number is written as given. Unlike the live quality below, no allowed set is
        // checked here.
        store.edit { it.setDefaultQuality(quality) }
    }

    override suspend fun updateAudioTrackPreference(preference: AudioTrackPreference) {
        store.edit(audioTrackPreferenceEdit(preference))
    }

    override suspend fun updateAudioLevelingMode(mode: AudioLevelingMode) {
        store.edit(audioLevelingModeEdit(mode))
    }

    override suspend fun updateDefaultCoinNumber(number: Int) {
        // The coin number is written as given, with no range check in this method.
        store.edit { it.setDefaultCoinNumber(number) }
    }

    override suspend fun updateCodecPreference(codec: String) {
        store.edit(codecPreferenceEdit(codec))
    }

    override suspend fun updateDefaultPlayMode(mode: String) {
        // Unknown play modes fall back to sequential playback.
        val value = mode.takeIf { it in setOf("SEQUENCE", "LOOP_SINGLE", "LOOP_LIST") } ?: "SEQUENCE"
        store.edit { it.setDefaultPlayMode(value) }
    }

    override suspend fun updatePlaybackEndAction(action: PlaybackEndAction) {
        store.edit { it.setPlaybackEndAction(action) }
    }

    override suspend fun updatePlaybackSpeed(speed: Float) {
        // The speed is written as given, with no range check in this method.
        store.edit { it.setPlaybackSpeed(speed) }
    }

    override suspend fun updateRememberPlaybackSpeed(enabled: Boolean) {
        store.edit { it.setRememberPlaybackSpeed(enabled) }
    }

    override suspend fun updateDanmakuEnabled(enabled: Boolean) {
        // Several danmaku helpers take the preferences as their first argument rather than as a
        // receiver. The transaction is the same either way.
        store.edit { setDanmakuEnabled(it, enabled) }
    }

    override suspend fun updateDanmakuOpacity(opacity: Float) {
        store.edit { setDanmakuOpacity(it, opacity) }
    }

    override suspend fun updateDanmakuDensity(density: String) {
        store.edit { setDanmakuDensity(it, density) }
    }

    override suspend fun updateDanmakuScreenArea(percent: Int) {
        // The percent is forwarded unchanged, with no range check here.
        store.edit { setDanmakuScreenArea(it, percent) }
    }

    override suspend fun updateDanmakuLowPowerMode(enabled: Boolean) {
        store.edit { setDanmakuLowPowerMode(it, enabled) }
    }

    override suspend fun updateDanmakuScrollEnabled(enabled: Boolean) {
        store.edit { setDanmakuScrollEnabled(it, enabled) }
    }

    override suspend fun updateDanmakuTopEnabled(enabled: Boolean) {
        store.edit { it.setDanmakuTopEnabled(enabled) }
    }

    override suspend fun updateDanmakuBottomEnabled(enabled: Boolean) {
        store.edit(danmakuBottomEnabledEdit(enabled))
    }

    override suspend fun updateDanmakuColorEnabled(enabled: Boolean) {
        store.edit(danmakuColorEnabledEdit(enabled))
    }

    override suspend fun updateDanmakuOutlineEnabled(enabled: Boolean) {
        store.edit { setDanmakuOutlineEnabled(it, enabled) }
    }

    override suspend fun updateDanmakuSmartFilterLevel(level: DanmakuSmartFilterLevel) {
        store.edit { setDanmakuSmartFilterLevel(it, level) }
    }

    override suspend fun updateDanmakuExactBlockedWords(words: List<String>) {
        // The whole list goes to the helper in one transaction, so no other edit can interleave
        // with it.
        store.edit { setDanmakuExactBlockedWords(it, words) }
    }

    override suspend fun updateDanmakuContainsBlockedWords(words: List<String>) {
        store.edit(danmakuContainsBlockedWordsEdit(words))
    }

    override suspend fun updateResumePlayback(enabled: Boolean) {
        store.edit { it.setResumePlayback(enabled) }
    }

    override suspend fun updateSubtitleLanguage(lang: String) {
        store.edit { it.setSubtitleLanguage(lang) }
    }

    override suspend fun updateSubtitleSecondaryLanguage(lang: String) {
        store.edit { it.setSubtitleSecondaryLanguage(lang) }
    }

    override suspend fun updateAiSubtitleAuto(enabled: Boolean) {
        store.edit(aiSubtitleAutoEdit(enabled))
    }
    /**
     * The parameter uses the fully qualified name, but it is the same SubtitleMode type that is
     * imported above.
     */
    override suspend fun updateSubtitleMode(mode: com.example.bilitv.core.model.SubtitleMode) {
        store.edit { it.setSubtitleMode(mode) }
    }

    override suspend fun updateSubtitleFontSize(percentage: Int) {
        // The percentage is forwarded unchanged, with no range check here.
        store.edit { it.setSubtitleFontSize(percentage) }
    }

    override suspend fun updateSubtitleBackgroundAlpha(alpha: Float) {
        store.edit { it.setSubtitleBackgroundAlpha(alpha) }
    }

    override suspend fun updateSubtitleOutlineEnabled(enabled: Boolean) {
        store.edit { it.setSubtitleOutlineEnabled(enabled) }
    }

    override suspend fun updateVideoAspectRatio(ratio: VideoAspectRatio) {
        store.edit(UpdateVideoAspectRatioEdit(ratio))
    }

    override suspend fun updateVideoScaleMode(mode: VideoScaleMode) {
        store.edit(UpdateVideoScaleModeEdit(mode))
    }

    override suspend fun updateDanmakuSizeScale(scale: Float) {
        store.edit { setDanmakuSizeScale(it, scale) }
    }

    override suspend fun updateDanmakuSpeedScale(scale: Float) {
        store.edit { it.setDanmakuSpeedScale(scale) }
    }

    override suspend fun updateRemoteSeekSeconds(seconds: Int) {
        // Matching is exact: 7 is not listed and becomes 10.
        val value = seconds.takeIf { it in setOf(5, 10, 15, 30) } ?: 10
        store.edit { it.setRemoteSeekSeconds(value) }
    }

    override suspend fun updateTouchSeekSeconds(seconds: Int) {
        val value = seconds.takeIf { it in setOf(5, 10, 15, 30) } ?: 10
        // Uses the same allowed set and fallback as the remote seek, but writes through a prebuilt
        // edit rather than a lambda.
        store.edit(UpdateTouchSeekSecondsEdit(value))
    }

    override suspend fun updateControlsHideSeconds(seconds: Int) {
        // This allowed set differs from the seek sets. 30 is accepted for seeking, but here it
        // falls back to 15.
        val value = seconds.takeIf { it in setOf(5, 10, 15) } ?: 15
        store.edit(controlsHideSecondsEdit(value))
    }

    override suspend fun updateShowPageButtons(enabled: Boolean) {
        store.edit { it.setShowPageButtons(enabled) }
    }

    override suspend fun updateShowSeekButtons(enabled: Boolean) {
        store.edit { it.setShowSeekButtons(enabled) }
    }

    override suspend fun updateShowDanmakuButton(enabled: Boolean) {
        store.edit { it.setShowDanmakuButton(enabled) }
    }

    override suspend fun updateShowBottomProgress(enabled: Boolean) {
        store.edit { it.setShowBottomProgress(enabled) }
    }

    override suspend fun updateAutoReconnectLive(enabled: Boolean) {
        store.edit(autoReconnectLiveEdit(enabled))
    }

    override suspend fun updateLiveDefaultQuality(quality: Int) {
        // The set holds 0 and six nonzero codes, and any other number, such as 12345, is stored as
        // 0. The order inside setOf has no effect on the membership check.
        val value = quality.takeIf { it in setOf(0, 10000, 20000, 15000, 400, 250, 150) } ?: 0
        store.edit { it.setLiveDefaultQuality(value) }
    }

    override suspend fun updateLiveDefaultLineIndex(index: Int) {
        // The index is stored as given. It is not checked here against how many lines exist.
        store.edit { it.setLiveDefaultLineIndex(index) }
    }

    override suspend fun updateLiveAspectRatio(ratio: VideoAspectRatio) {
        store.edit { it.setLiveAspectRatio(ratio) }
    }

    override suspend fun updateDoubleTapToSeekEnabled(enabled: Boolean) {
        store.edit { it.setDoubleTapToSeekEnabled(enabled) }
    }

    override suspend fun updateContinuousFastForward(enabled: Boolean) {
        store.edit(continuousFastForwardEdit(enabled))
    }

    override suspend fun updateConfirmPlaybackExit(enabled: Boolean) {
        store.edit(confirmPlaybackExitEdit(enabled))
    }

    override suspend fun updateSimpleKeyMode(enabled: Boolean) {
        store.edit { it.setSimpleKeyMode(enabled) }
    }
}
