package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

fun MutablePreferences.setRemoteSeekSeconds(value: Int) {
    // Stored as given, so zero or negative values are kept without adjustment.
    this[PreferencesKeys.intKey("remote_seek_seconds")] = value
}
