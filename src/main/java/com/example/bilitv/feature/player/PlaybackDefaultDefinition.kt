/*
 * Describes one playback default setting: its ids, title, option pairs, how to read the current
 * choice from UserPreferences, and how to save a new one.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.datastore.UserPreferences
import com.example.bilitv.core.datastore.UserPreferencesStore

internal data class PlaybackDefaultDefinition(
    val id: String,
    val title: String,
    val groupId: String,
    val options: List<Pair<String, String>>,
    val selectedId: (UserPreferences) -> String,
    val save: suspend (UserPreferencesStore, String) -> Unit,
    val helpText: String? = null,
)
