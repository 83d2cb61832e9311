/*
 * Pairs a candidate preferences object with a list of field names.
 */
package com.example.bilitv.feature.settings

import com.example.bilitv.core.datastore.UserPreferences

data class SettingsImportPreview(
    val preferences: UserPreferences,
    val changedFields: List<String>,
)
