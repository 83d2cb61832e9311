/*
 * Picks the no-subtitle message: a login prompt or a login-check hint when the lookup required
 * login, otherwise a plain no-subtitles notice.
 */
@file:JvmName("SubtitleTrackSelectorKt")

package com.example.bilitv.feature.player

import com.example.bilitv.core.content.SubtitleTrackLookup

/**
 * 根据 API 结果给出字幕不可用的原因说明（区分登录要求与普通无字幕）。
 */
fun unavailableSubtitleMessage(lookup: SubtitleTrackLookup, isLoggedIn: Boolean): String =
    when {
        lookup.loginRequired && !isLoggedIn -> "登录后可查询此视频的字幕"
        lookup.loginRequired -> "接口要求登录才能查询字幕，请检查登录状态后重试"
        else -> "当前视频没有可用字幕"
    }
