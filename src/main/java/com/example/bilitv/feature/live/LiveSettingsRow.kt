/*
 * Describes one settings row, which can open another page through target or carry a player action;
 * both default to null, and enabled defaults to true.
 */
package com.example.bilitv.feature.live

internal data class LiveSettingsRow(
    val id: String,
    val title: String,
    val value: String = "",
    val checked: Boolean = false,
    val target: LiveSettingsPage? = null,
    val action: LivePlayerAction? = null,
    val enabled: Boolean = true
)
