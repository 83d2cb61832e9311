/*
 * Returns an edit block that stores the codec string exactly as given, with no check, under the
 * key "codec_preference".
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun codecPreferenceEdit(
    codec: String
): suspend MutablePreferences.() -> Unit = {
    this[PreferencesKeys.stringKey("codec_preference")] = codec
}
