/*
 * Persists the start page by its enum constant name, so renaming a constant changes the string
 * that gets written.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import com.example.bilitv.core.model.AppStartPage

internal suspend fun MutablePreferences.setDefaultStartPage(page: AppStartPage) {
    this[PreferencesKeys.stringKey("default_start_page")] = page.name
}
