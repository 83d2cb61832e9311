/*
 * One stack level: the settings page and the row id focused on it.
 */
package com.example.bilitv.feature.live

internal data class LiveSettingsFrame(val page: LiveSettingsPage, val focusedId: String)
