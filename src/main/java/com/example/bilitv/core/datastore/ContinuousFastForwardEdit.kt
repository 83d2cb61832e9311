/*
 * Returns an edit block that sets the boolean key "continuous_fast_forward". Calling it again with
 * the same flag leaves the stored value unchanged.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun continuousFastForwardEdit(
    enabled: Boolean
): suspend MutablePreferences.() -> Unit = {
    this[PreferencesKeys.booleanKey("continuous_fast_forward")] = enabled
}
