/*
 * Serializable player subtitle payload that nests the subtitle list inside PlayerSubtitleInfo.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key need_login_subtitle maps to needLoginSubtitle, and absent keys decode as false or
 * null.
 */
@Serializable
data class PlayerSubtitleData(
    @SerialName("need_login_subtitle")
    val needLoginSubtitle: Boolean = false,
    val subtitle: PlayerSubtitleInfo? = null
)
