/*
 * Saves a playback default by handing the preferences repository to the field's own save.
 */
package com.example.bilitv.feature.player

internal suspend fun PlayerViewModel.savePlaybackDefault(
    field: PlaybackDefaultDefinition,
    value: String
) = field.save(userPreferencesRepository, value)
