/*
 * Immutable snapshot of main-screen state: login status with an optional user name and avatar URL,
 * plus display preferences such as start page, text and card sizes, image quality, theme,
 * navigation order and which card details to show. Every property has a default, and updates are
 * made with copy().
 */
package com.example.bilitv.ui

import com.example.bilitv.core.model.AppStartPage
import com.example.bilitv.core.model.ImageQuality
import com.example.bilitv.core.model.NavigationOrder
import com.example.bilitv.core.model.ThemeMode
import com.example.bilitv.core.model.UiTextSize
import com.example.bilitv.core.model.VideoCardOpenMode
import com.example.bilitv.core.model.VideoCardSize

/**
 * With no arguments this gives a logged-out state with a dark theme, cards that open in detail
 * mode, all card details shown, and startPageLoaded false. Equality compares every property, so a
 * copy() that changes nothing gives an equal state.
 */
data class MainUiState(
    val isLoggedIn: Boolean = false,
    val userName: String? = null,
    val avatarUrl: String? = null,
    val defaultStartPage: AppStartPage = AppStartPage.HOME,
    val uiTextSize: UiTextSize = UiTextSize.STANDARD,
    val videoCardSize: VideoCardSize = VideoCardSize.STANDARD,
    val imageQuality: ImageQuality = ImageQuality.AUTO,
    val fullscreenApp: Boolean = false,
    val videoCardOpenMode: VideoCardOpenMode = VideoCardOpenMode.DETAIL,
    val navigationOrder: NavigationOrder = NavigationOrder.DEFAULT,
    val themeMode: ThemeMode = ThemeMode.DARK,
    val showCardViewCount: Boolean = true,
    val showCardDuration: Boolean = true,
    val showCardPublishDate: Boolean = true,
    val startPageLoaded: Boolean = false
)
