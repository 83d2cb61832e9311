/*
 * Turns a UserPreferences value into a versioned JSON backup string and reads such a string back,
 * checking it strictly. encode validates the preferences, then writes a root object holding only
 * "schemaVersion" and "preferences". decode checks the size and the root keys. It then requires
 * the exact preference key set for the stated version, reads each field with typed helpers, and
 * fills fixed defaults for fields that older versions lack. It validates the result again, the
 * same way encode does. preview compares the current preferences with imported ones and collects
 * Chinese labels for each settings group that differs; the object keeps no mutable state.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.model.AppStartPage
import com.example.bilitv.core.model.AudioLevelingMode
import com.example.bilitv.core.model.AudioTrackPreference
import com.example.bilitv.core.model.DanmakuKeywordRules
import com.example.bilitv.core.model.DanmakuSmartFilterLevel
import com.example.bilitv.core.model.ImageQuality
import com.example.bilitv.core.model.NavigationOrder
import com.example.bilitv.core.model.PlaybackEndAction
import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.ThemeMode
import com.example.bilitv.core.model.UiTextSize
import com.example.bilitv.core.model.VideoAspectRatio
import com.example.bilitv.core.model.VideoCardOpenMode
import com.example.bilitv.core.model.VideoCardSize
import com.example.bilitv.core.model.VideoScaleMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only constants and pure functions, so calls need no order and share nothing between them.
 */
object SettingsBackupCodec {
    /**
     * encode writes this number, and decode accepts any version from 1 up to it. If it is raised,
     * decode's when needs a new branch for the old top number, minus the keys the new version
     * adds; otherwise those files fall to the else branch and fail the key check.
     */
    private const val SCHEMA_VERSION = 9
    /**
     * Equals 65536 and is compared with the UTF-8 byte length of the input, not its character
     * count, before any parsing happens.
     */
    private const val MAX_BYTES = 64 * 1024
    /**
     * The full key set of the current schema; it must match the keys toJson writes exactly. decode
     * requires exact equality for the latest version, so a key added to toJson but not here makes
     * every fresh backup fail to import.
     */
    private val fieldNames = setOf(
        "defaultStartPage", "uiTextSize", "videoCardSize", "imageQuality", "imageCacheLimitMb",
        "fullscreenApp",
        "videoCardOpenMode", "navigationOrder", "themeMode", "showCardViewCount", "showCardDuration", "showCardPublishDate",
        "defaultQuality", "codecPreference", "audioTrackPreference", "audioLevelingMode", "defaultCoinNumber",
        "defaultPlayMode", "playbackEndAction", "playbackSpeed", "rememberPlaybackSpeed",
        "resumePlayback", "danmakuEnabled", "danmakuOpacity", "danmakuDensity",
        "danmakuScreenAreaPercent",
        "danmakuLowPowerMode",
        "danmakuScrollEnabled", "danmakuTopEnabled", "danmakuBottomEnabled", "danmakuColorEnabled",
        "danmakuSizeScale", "danmakuSmartFilterLevel", "danmakuExactBlockedWords", "danmakuContainsBlockedWords",
        "danmakuSpeedScale",
        "remoteSeekSeconds", "touchSeekSeconds", "controlsHideSeconds",
        "showPageButtons", "showSeekButtons", "showDanmakuButton", "showBottomProgress",
        "autoReconnectLive", "liveDefaultQuality", "liveDefaultLineIndex", "liveAspectRatio",
        "doubleTapToSeekEnabled", "continuousFastForward", "confirmPlaybackExit", "simpleKeyMode",
        "subtitleLanguage",
        "subtitleSecondaryLanguage",
        "subtitleMode", "subtitleFontSize", "subtitleBackgroundAlpha", "subtitleOutlineEnabled",
        "aiSubtitleAuto", "videoAspectRatio", "videoScaleMode"
    )

    /**
     * Validating before writing means invalid preferences throw IllegalArgumentException here,
     * instead of producing a backup that decode would later reject; toString(2) pretty-prints with
     * two-space indents.
     */
    fun encode(preferences: UserPreferences): String {
        validate(preferences)
        return JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("preferences", preferences.toJson())
            .toString(2)
    }

    /**
     * Every failure surfaces as an exception (JSONException, IllegalArgumentException or
     * IllegalStateException) and nothing partial is returned; success yields preferences that have
     * passed the same validate check as encode.
     */
    fun decode(json: String): UserPreferences {
        // Counting bytes matters for non-ASCII text: a CJK character takes three UTF-8 bytes, so
        // 30,000 of them (90,000 bytes) are rejected even though that is under 65,536 characters.
        require(json.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "备份文件超过 64 KB" }
        // Malformed JSON makes this constructor throw JSONException before any field checks run.
        val root = JSONObject(json)
        // Set equality rejects extra root keys as well as missing ones, so a root with a third key
        // fails even when both expected keys are present.
        require(root.keys().asSequence().toSet() == setOf("schemaVersion", "preferences")) { "文件字段不符合设置备份格式" }
        // The cast succeeds only when org.json parsed the value as an Int; a quoted "9" or a
        // missing key fails here.
        val version = root.opt("schemaVersion") as? Int
            ?: throw IllegalStateException("不支持此备份版本")
        // Version 0, negative versions and anything above SCHEMA_VERSION (for example 10) are
        // rejected, even when the keys would otherwise match.
        require(version in 1..SCHEMA_VERSION) { "不支持此备份版本" }
        // "preferences" must be a JSON object; an array or string there fails the cast.
        val values = root.opt("preferences") as? JSONObject
            ?: throw IllegalStateException("缺少偏好数据")
        // Read once so the exact-match check below compares whole sets.
        val valueKeys = values.keys().asSequence().toSet()
        // Both blocked-word lists arrived together in version 7, so they are removed together for
        // versions 1 to 6.
        val exactAndContainsFields = setOf("danmakuExactBlockedWords", "danmakuContainsBlockedWords")
        // Older schema versions lack the fields introduced after them.
        val expectedKeys = when (version) {
            // Read together, the branches show which key each version added: 2 playbackEndAction,
            // 3 themeMode, 4 subtitleOutlineEnabled, 5 audioLevelingMode, 6
            // danmakuSmartFilterLevel, 7 both blocked-word lists, 8 simpleKeyMode, 9
            // defaultCoinNumber. Version 1 therefore lacks all of them.
            1 -> fieldNames - setOf(
                "playbackEndAction",
                "themeMode",
                "subtitleOutlineEnabled",
                "audioLevelingMode",
                "danmakuSmartFilterLevel",
                "simpleKeyMode",
                "defaultCoinNumber"
            ) - exactAndContainsFields
            // Version 2 keeps playbackEndAction but lacks everything added from version 3 on.
            2 -> fieldNames - setOf(
                "themeMode",
                "subtitleOutlineEnabled",
                "audioLevelingMode",
                "danmakuSmartFilterLevel",
                "simpleKeyMode",
                "defaultCoinNumber"
            ) - exactAndContainsFields
            // Version 3 adds themeMode; it lacks outline, leveling, smart filter, key mode, coin
            // number and the word lists.
            3 -> fieldNames - setOf(
                "subtitleOutlineEnabled",
                "audioLevelingMode",
                "danmakuSmartFilterLevel",
                "simpleKeyMode",
                "defaultCoinNumber"
            ) - exactAndContainsFields
            // Version 4 adds subtitleOutlineEnabled.
            4 -> fieldNames - setOf(
                "audioLevelingMode",
                "danmakuSmartFilterLevel",
                "simpleKeyMode",
                "defaultCoinNumber"
            ) - exactAndContainsFields
            // Version 5 adds audioLevelingMode.
            5 -> fieldNames - setOf(
                "danmakuSmartFilterLevel",
                "simpleKeyMode",
                "defaultCoinNumber"
            ) - exactAndContainsFields
            // Version 6 adds danmakuSmartFilterLevel but still lacks the word lists, simpleKeyMode
            // and defaultCoinNumber.
            6 -> fieldNames - exactAndContainsFields - setOf("simpleKeyMode", "defaultCoinNumber")
            // Version 7 has both word lists but not simpleKeyMode or defaultCoinNumber.
            7 -> fieldNames - setOf("simpleKeyMode", "defaultCoinNumber")
            // Version 8 lacks only defaultCoinNumber.
            8 -> fieldNames - "defaultCoinNumber"
            else -> fieldNames
        }
        // The check runs in both directions: a version 8 file that contains defaultCoinNumber is
        // rejected just like one missing a key. That lets every read below assume its key exists,
        // and the version gates below must mirror these branches.
        require(valueKeys == expectedKeys) { "偏好字段缺失或包含不支持的内容" }

        // Each helper throws on a wrong type or an unknown enum name, so the first bad field
        // aborts the import; fields the version lacks get constants instead of being read.
        val preferences = UserPreferences(
            defaultStartPage = values.enumValue("defaultStartPage", AppStartPage.entries),
            uiTextSize = values.enumValue("uiTextSize", UiTextSize.entries),
            videoCardSize = values.enumValue("videoCardSize", VideoCardSize.entries),
            imageQuality = values.enumValue("imageQuality", ImageQuality.entries),
            imageCacheLimitMb = values.intValue("imageCacheLimitMb"),
            fullscreenApp = values.booleanValue("fullscreenApp"),
            videoCardOpenMode = values.enumValue("videoCardOpenMode", VideoCardOpenMode.entries),
            navigationOrder = values.enumValue("navigationOrder", NavigationOrder.entries),
            themeMode = if (version >= 3) values.enumValue("themeMode", ThemeMode.entries) else ThemeMode.DARK,
            showCardViewCount = values.booleanValue("showCardViewCount"),
            showCardDuration = values.booleanValue("showCardDuration"),
            showCardPublishDate = values.booleanValue("showCardPublishDate"),
            defaultQuality = values.intValue("defaultQuality"),
            codecPreference = values.stringValue("codecPreference"),
            audioTrackPreference = values.enumValue("audioTrackPreference", AudioTrackPreference.entries),
            audioLevelingMode = if (version >= 5) {
                // Read only from version 5 on, matching the version 5 branch above.
                values.enumValue("audioLevelingMode", AudioLevelingMode.entries)
            } else {
                // Backups older than version 5 get leveling switched off.
                AudioLevelingMode.OFF
            },
            defaultCoinNumber = if (version >= 9) values.intValue("defaultCoinNumber") else 1,
            defaultPlayMode = values.stringValue("defaultPlayMode"),
            playbackEndAction = if (version == 1) {
                // Only version 1 lacks this key; every other accepted version is guaranteed to
                // have it by the key check.
                PlaybackEndAction.STAY
            } else {
                // Case-sensitive name match via enumValue; an unknown name throws
                // IllegalStateException.
                values.enumValue("playbackEndAction", PlaybackEndAction.entries)
            },
            playbackSpeed = values.floatValue("playbackSpeed"),
            rememberPlaybackSpeed = values.booleanValue("rememberPlaybackSpeed"),
            resumePlayback = values.booleanValue("resumePlayback"),
            danmakuEnabled = values.booleanValue("danmakuEnabled"),
            danmakuOpacity = values.floatValue("danmakuOpacity"),
            danmakuDensity = values.stringValue("danmakuDensity"),
            danmakuScreenAreaPercent = values.intValue("danmakuScreenAreaPercent"),
            danmakuLowPowerMode = values.booleanValue("danmakuLowPowerMode"),
            danmakuScrollEnabled = values.booleanValue("danmakuScrollEnabled"),
            danmakuTopEnabled = values.booleanValue("danmakuTopEnabled"),
            danmakuBottomEnabled = values.booleanValue("danmakuBottomEnabled"),
            danmakuColorEnabled = values.booleanValue("danmakuColorEnabled"),
            danmakuSmartFilterLevel = if (version >= 6) {
                // Present from version 6 on.
                values.enumValue("danmakuSmartFilterLevel", DanmakuSmartFilterLevel.entries)
            } else {
                // Pre-version-6 backups get the filter level OFF.
                DanmakuSmartFilterLevel.OFF
            },
            danmakuExactBlockedWords = if (version >= 7) {
                // stringListValue caps the list at 100 entries and requires it to be already
                // normalized.
                values.stringListValue("danmakuExactBlockedWords")
            } else {
                // Backups before version 7 import with no exact-match rules.
                emptyList()
            },
            danmakuContainsBlockedWords = if (version >= 7) {
                // Same limits as the exact list, checked separately.
                values.stringListValue("danmakuContainsBlockedWords")
            } else {
                // Backups before version 7 import with no contains rules.
                emptyList()
            },
            danmakuSizeScale = values.floatValue("danmakuSizeScale"),
            danmakuSpeedScale = values.floatValue("danmakuSpeedScale"),
            remoteSeekSeconds = values.intValue("remoteSeekSeconds"),
            touchSeekSeconds = values.intValue("touchSeekSeconds"),
            controlsHideSeconds = values.intValue("controlsHideSeconds"),
            showPageButtons = values.booleanValue("showPageButtons"),
            showSeekButtons = values.booleanValue("showSeekButtons"),
            showDanmakuButton = values.booleanValue("showDanmakuButton"),
            showBottomProgress = values.booleanValue("showBottomProgress"),
            autoReconnectLive = values.booleanValue("autoReconnectLive"),
            liveDefaultQuality = values.intValue("liveDefaultQuality"),
            liveDefaultLineIndex = values.intValue("liveDefaultLineIndex"),
            liveAspectRatio = values.enumValue("liveAspectRatio", VideoAspectRatio.entries),
            doubleTapToSeekEnabled = values.booleanValue("doubleTapToSeekEnabled"),
            continuousFastForward = values.booleanValue("continuousFastForward"),
            confirmPlaybackExit = values.booleanValue("confirmPlaybackExit"),
            simpleKeyMode = if (version >= 8) values.booleanValue("simpleKeyMode") else false,
            subtitleLanguage = values.stringValue("subtitleLanguage"),
            subtitleSecondaryLanguage = values.stringValue("subtitleSecondaryLanguage"),
            subtitleMode = values.enumValue("subtitleMode", SubtitleMode.entries),
            subtitleFontSize = values.intValue("subtitleFontSize"),
            subtitleBackgroundAlpha = values.floatValue("subtitleBackgroundAlpha"),
            subtitleOutlineEnabled = if (version >= 4) {
                // Present from version 4 on.
                values.booleanValue("subtitleOutlineEnabled")
            } else {
                // Backups older than version 4 import with the outline turned on.
                true
            },
            aiSubtitleAuto = values.booleanValue("aiSubtitleAuto"),
            videoAspectRatio = values.enumValue("videoAspectRatio", VideoAspectRatio.entries),
            videoScaleMode = values.enumValue("videoScaleMode", VideoScaleMode.entries)
        )
        // The reads above check only types and enum names, so range rules are enforced here; for
        // example playbackSpeed 3.0 passes floatValue but fails validate.
        validate(preferences)
        // Returned only after both the type and the range checks have passed.
        return preferences
    }

    /**
     * Labels follow the order of the checks below, one per group at most, and identical
     * preferences give an empty list. Floats are compared with exact !=, so any bit difference
     * counts as a change.
     */
    fun preview(current: UserPreferences, imported: UserPreferences) = SettingsImportPreview(
        imported,
        buildList {
            // Each top-level appearance setting gets its own label.
            if (current.defaultStartPage != imported.defaultStartPage) add("启动页")
            if (current.themeMode != imported.themeMode) add("主题")
            if (current.uiTextSize != imported.uiTextSize) add("界面文字")
            if (current.videoCardSize != imported.videoCardSize) add("卡片尺寸")
            if (current.imageQuality != imported.imageQuality) add("图片质量")
            if (current.imageCacheLimitMb != imported.imageCacheLimitMb) add("图片缓存上限")
            if (current.fullscreenApp != imported.fullscreenApp) add("全屏运行")
            if (current.videoCardOpenMode != imported.videoCardOpenMode) add("候选框打开方式")
            if (current.navigationOrder != imported.navigationOrder) add("导航顺序")
            // All three card info flags fold into one label, so changing any or all of them adds
            // it once.
            if (current.showCardViewCount != imported.showCardViewCount ||
                current.showCardDuration != imported.showCardDuration ||
                current.showCardPublishDate != imported.showCardPublishDate
            ) add("候选框信息")
            // The playback label also covers videoAspectRatio and videoScaleMode, while
            // liveAspectRatio is counted under the live label below.
            if (current.defaultQuality != imported.defaultQuality ||
                current.codecPreference != imported.codecPreference ||
                current.audioTrackPreference != imported.audioTrackPreference ||
                current.audioLevelingMode != imported.audioLevelingMode ||
                current.defaultCoinNumber != imported.defaultCoinNumber ||
                current.defaultPlayMode != imported.defaultPlayMode ||
                current.playbackEndAction != imported.playbackEndAction ||
                current.playbackSpeed != imported.playbackSpeed ||
                current.rememberPlaybackSpeed != imported.rememberPlaybackSpeed ||
                current.resumePlayback != imported.resumePlayback ||
                current.videoAspectRatio != imported.videoAspectRatio ||
                current.videoScaleMode != imported.videoScaleMode
            ) add("播放")
            // Live group: reconnect flag, quality, line index and aspect ratio.
            if (current.autoReconnectLive != imported.autoReconnectLive ||
                current.liveDefaultQuality != imported.liveDefaultQuality ||
                current.liveDefaultLineIndex != imported.liveDefaultLineIndex ||
                current.liveAspectRatio != imported.liveAspectRatio
            ) add("直播")
            // The controls group includes simpleKeyMode along with the seek, button and exit
            // options.
            if (current.remoteSeekSeconds != imported.remoteSeekSeconds ||
                current.touchSeekSeconds != imported.touchSeekSeconds ||
                current.controlsHideSeconds != imported.controlsHideSeconds ||
                current.showPageButtons != imported.showPageButtons ||
                current.showSeekButtons != imported.showSeekButtons ||
                current.showDanmakuButton != imported.showDanmakuButton ||
                current.showBottomProgress != imported.showBottomProgress ||
                current.doubleTapToSeekEnabled != imported.doubleTapToSeekEnabled ||
                current.continuousFastForward != imported.continuousFastForward ||
                current.confirmPlaybackExit != imported.confirmPlaybackExit ||
                current.simpleKeyMode != imported.simpleKeyMode
            ) add("操控")
            // List != compares elements in order, so the same words in a different order count as
            // a danmaku change.
            if (current.danmakuEnabled != imported.danmakuEnabled ||
                current.danmakuOpacity != imported.danmakuOpacity ||
                current.danmakuDensity != imported.danmakuDensity ||
                current.danmakuScreenAreaPercent != imported.danmakuScreenAreaPercent ||
                current.danmakuLowPowerMode != imported.danmakuLowPowerMode ||
                current.danmakuScrollEnabled != imported.danmakuScrollEnabled ||
                current.danmakuTopEnabled != imported.danmakuTopEnabled ||
                current.danmakuBottomEnabled != imported.danmakuBottomEnabled ||
                current.danmakuColorEnabled != imported.danmakuColorEnabled ||
                current.danmakuSmartFilterLevel != imported.danmakuSmartFilterLevel ||
                current.danmakuExactBlockedWords != imported.danmakuExactBlockedWords ||
                current.danmakuContainsBlockedWords != imported.danmakuContainsBlockedWords ||
                current.danmakuSizeScale != imported.danmakuSizeScale ||
                current.danmakuSpeedScale != imported.danmakuSpeedScale
            ) add("弹幕")
            // Subtitle group; any of the seven fields differing adds one label.
            if (current.subtitleLanguage != imported.subtitleLanguage ||
                current.subtitleSecondaryLanguage != imported.subtitleSecondaryLanguage ||
                current.subtitleMode != imported.subtitleMode ||
                current.subtitleFontSize != imported.subtitleFontSize ||
                current.subtitleBackgroundAlpha != imported.subtitleBackgroundAlpha ||
                current.subtitleOutlineEnabled != imported.subtitleOutlineEnabled ||
                current.aiSubtitleAuto != imported.aiSubtitleAuto
            ) add("字幕")
        }
    )

    /**
     * Enums are stored by name, which enumValue matches later. Floats are widened to Double, and
     * decode narrows them back: 0.1f is written as about 0.10000000149 and reads back as 0.1f. The
     * word lists are wrapped in JSONArray.
     */
    private fun UserPreferences.toJson() = JSONObject()
        .put("defaultStartPage", defaultStartPage.name)
        .put("uiTextSize", uiTextSize.name)
        .put("videoCardSize", videoCardSize.name)
        .put("imageQuality", imageQuality.name)
        .put("imageCacheLimitMb", imageCacheLimitMb)
        .put("fullscreenApp", fullscreenApp)
        .put("videoCardOpenMode", videoCardOpenMode.name)
        .put("navigationOrder", navigationOrder.name)
        .put("themeMode", themeMode.name)
        .put("showCardViewCount", showCardViewCount)
        .put("showCardDuration", showCardDuration)
        .put("showCardPublishDate", showCardPublishDate)
        .put("defaultQuality", defaultQuality)
        .put("codecPreference", codecPreference)
        .put("audioTrackPreference", audioTrackPreference.name)
        .put("audioLevelingMode", audioLevelingMode.name)
        .put("defaultCoinNumber", defaultCoinNumber)
        .put("defaultPlayMode", defaultPlayMode)
        .put("playbackEndAction", playbackEndAction.name)
        .put("playbackSpeed", playbackSpeed.toDouble())
        .put("rememberPlaybackSpeed", rememberPlaybackSpeed)
        .put("resumePlayback", resumePlayback)
        .put("danmakuEnabled", danmakuEnabled)
        .put("danmakuOpacity", danmakuOpacity.toDouble())
        .put("danmakuDensity", danmakuDensity)
        .put("danmakuScreenAreaPercent", danmakuScreenAreaPercent)
        .put("danmakuLowPowerMode", danmakuLowPowerMode)
        .put("danmakuScrollEnabled", danmakuScrollEnabled)
        .put("danmakuTopEnabled", danmakuTopEnabled)
        .put("danmakuBottomEnabled", danmakuBottomEnabled)
        .put("danmakuColorEnabled", danmakuColorEnabled)
        .put("danmakuSmartFilterLevel", danmakuSmartFilterLevel.name)
        .put("danmakuExactBlockedWords", JSONArray(danmakuExactBlockedWords))
        .put("danmakuContainsBlockedWords", JSONArray(danmakuContainsBlockedWords))
        .put("danmakuSizeScale", danmakuSizeScale.toDouble())
        .put("danmakuSpeedScale", danmakuSpeedScale.toDouble())
        .put("remoteSeekSeconds", remoteSeekSeconds)
        .put("touchSeekSeconds", touchSeekSeconds)
        .put("controlsHideSeconds", controlsHideSeconds)
        .put("showPageButtons", showPageButtons)
        .put("showSeekButtons", showSeekButtons)
        .put("showDanmakuButton", showDanmakuButton)
        .put("showBottomProgress", showBottomProgress)
        .put("autoReconnectLive", autoReconnectLive)
        .put("liveDefaultQuality", liveDefaultQuality)
        .put("liveDefaultLineIndex", liveDefaultLineIndex)
        .put("liveAspectRatio", liveAspectRatio.name)
        .put("doubleTapToSeekEnabled", doubleTapToSeekEnabled)
        .put("continuousFastForward", continuousFastForward)
        .put("confirmPlaybackExit", confirmPlaybackExit)
        .put("simpleKeyMode", simpleKeyMode)
        .put("subtitleLanguage", subtitleLanguage)
        .put("subtitleSecondaryLanguage", subtitleSecondaryLanguage)
        .put("subtitleMode", subtitleMode.name)
        .put("subtitleFontSize", subtitleFontSize)
        .put("subtitleBackgroundAlpha", subtitleBackgroundAlpha.toDouble())
        .put("subtitleOutlineEnabled", subtitleOutlineEnabled)
        .put("aiSubtitleAuto", aiSubtitleAuto)
        .put("videoAspectRatio", videoAspectRatio.name)
        .put("videoScaleMode", videoScaleMode.name)

    /**
     * Shared by encode and decode, so a backup that encode produced cannot then fail validate on
     * import. Every failure is an IllegalArgumentException from require.
     */
    private fun validate(value: UserPreferences) {
        // Only these exact sizes pass; 200 is rejected even though it lies within the range.
        require(value.imageCacheLimitMb in setOf(0, 100, 300, 500)) { "图片缓存上限无效" }
        // Fixed set of allowed quality codes; values in between are rejected.
        require(value.defaultQuality in setOf(0, 32, 64, 80, 112, 120)) { "默认清晰度无效" }
        // Inclusive range: 1 and 2 pass, while 0 and 3 fail.
        require(value.defaultCoinNumber in 1..2) { "默认投币数无效" }
        // Case-sensitive text match, so "avc" fails.
        require(value.codecPreference in setOf("AUTO", "AVC", "HEVC")) { "编码偏好无效" }
        require(value.defaultPlayMode in setOf("SEQUENCE", "LOOP_SINGLE", "LOOP_LIST")) { "播放模式无效" }
        // Closed range: 0.5 and 2.0 pass and 2.01 fails; NaN also fails, because comparisons with
        // NaN are false.
        require(value.playbackSpeed in 0.5f..2f) { "播放速度超出范围" }
        // The lower bound 0.2 rules out fully transparent danmaku values from 0 up to 0.19.
        require(value.danmakuOpacity in 0.2f..1f) { "弹幕透明度超出范围" }
        // Lowercase names, unlike the uppercase sets used for codec and play mode.
        require(value.danmakuDensity in setOf("sparse", "standard", "dense")) { "弹幕密度无效" }
        require(value.danmakuScreenAreaPercent in setOf(12, 25, 50, 75, 100)) { "弹幕范围无效" }
        // Both scales share one range and one message, so the error does not say which one failed.
        require(value.danmakuSizeScale in 0.5f..2f && value.danmakuSpeedScale in 0.5f..2f) { "弹幕字号或速度超出范围" }
        // The list must already equal its normalized form; any list that normalize would change is
        // rejected rather than repaired.
        require(DanmakuKeywordRules.normalize(value.danmakuExactBlockedWords) == value.danmakuExactBlockedWords) {
            "精确屏蔽规则无效"
        }
        // Same identity rule for the contains list.
        require(DanmakuKeywordRules.normalize(value.danmakuContainsBlockedWords) ==
            value.danmakuContainsBlockedWords
        ) { "关键词屏蔽规则无效" }
        // Remote and touch steps share the allowed set {5, 10, 15, 30}.
        require(value.remoteSeekSeconds in setOf(5, 10, 15, 30) &&
            value.touchSeekSeconds in setOf(5, 10, 15, 30)
        ) { "快进步长无效" }
        // 30 is allowed for seek steps but not here.
        require(value.controlsHideSeconds in setOf(5, 10, 15)) { "控制栏隐藏时间无效" }
        // Allowed live quality codes; 0 is included alongside the listed levels.
        require(value.liveDefaultQuality in setOf(0, 150, 250, 400, 15000, 20000)) { "直播清晰度无效" }
        // Half-open range, so indices 0 to 4 pass and 5 fails.
        require(value.liveDefaultLineIndex in 0 until 5) { "直播线路无效" }
        // The primary set includes "off" and the secondary set does not.
        require(value.subtitleLanguage in setOf("zh-Hans", "en-US", "ja-JP", "off")) { "字幕语言无效" }
        // The secondary set allows the listed languages plus one extra entry that the primary set
        // does not have.
        require(value.subtitleSecondaryLanguage in setOf("", "zh-Hans", "en-US", "ja-JP")) { "次选字幕语言无效" }
        // Inclusive: 70 and 180 pass, while 69 and 181 fail.
        require(value.subtitleFontSize in 70..180) { "字幕字号超出范围" }
        // Same bounds as danmakuOpacity.
        require(value.subtitleBackgroundAlpha in 0.2f..1f) { "字幕背景透明度超出范围" }
    }

    /**
     * The match is exact and case-sensitive against each entry's name, so "dark" does not match
     * DARK. Non-text values fail earlier inside stringValue.
     */
    private inline fun <reified T : Enum<T>> JSONObject.enumValue(key: String, values: List<T>): T {
        val name = stringValue(key)
        return values.firstOrNull { it.name == name } ?: throw IllegalStateException("$key 的值不受支持")
    }

    /**
     * opt returns null for a missing key, and the safe cast also fails for numbers and booleans,
     * so both cases throw IllegalStateException.
     */
    private fun JSONObject.stringValue(key: String) =
        opt(key) as? String ?: throw IllegalStateException("$key 必须是文本")

    /**
     * Unlike the other readers, this one throws IllegalArgumentException; only values org.json
     * parsed as Int pass.
     */
    private fun JSONObject.intValue(key: String) =
        opt(key) as? Int ?: throw IllegalArgumentException("$key 必须是整数")

    /**
     * Accepts any JSON number, so 1 and 1.0 both read as 1.0f.
     */
    private fun JSONObject.floatValue(key: String): Float {
        // Narrowing to Float can overflow: 1e39 becomes Infinity and is rejected by the next
        // check.
        val value = (opt(key) as? Number ?: throw IllegalStateException("$key 必须是数字")).toFloat()
        // Guarantees a finite value before validate applies its ranges.
        require(!value.isInfinite() && !value.isNaN()) { "$key 不是有效数字" }
        return value
    }

    /**
     * Only real JSON booleans pass; the text "true" is rejected.
     */
    private fun JSONObject.booleanValue(key: String) =
        opt(key) as? Boolean ?: throw IllegalStateException("$key 必须是布尔值")

    /**
     * Returns the elements in file order; any check below failing rejects the whole list.
     */
    private fun JSONObject.stringListValue(key: String): List<String> {
        val array = opt(key) as? JSONArray ?: throw IllegalStateException("$key 必须是文本数组")
        // The cap is checked before any element is read, so 101 entries fail at once.
        require(array.length() <= 100) { "$key 超过规则数量上限" }
        // Sized to the array length up front, since each element becomes exactly one entry.
        val values = buildList(array.length()) {
            // A null, number or nested value at any index throws and discards the whole list.
            repeat(array.length()) { index ->
                add(array.opt(index) as? String ?: throw IllegalStateException("$key 的规则必须是文本"))
            }
        }
        // The same identity check as validate, so an unnormalized or duplicate rule fails here
        // with a field-specific message before validate runs.
        require(DanmakuKeywordRules.normalize(values) == values) { "$key 包含无效或重复规则" }
        // Returned unchanged, already equal to its normalized form.
        return values
    }
}
