/*
 * Writes the remote seek step in seconds as given, with no clamping.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setRemoteSeekSeconds(value: Int) {
    this[PreferencesKeys.intKey("remote_seek_seconds")] = value
}
