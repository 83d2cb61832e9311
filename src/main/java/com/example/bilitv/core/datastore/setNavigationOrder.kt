/*
 * Writes the navigation order as its enum constant name, so renaming a constant changes the stored
 * text.
 */
package com.example.bilitv.core.datastore

import androidx.datastore.preferences.core.MutablePreferences
import com.example.bilitv.core.model.NavigationOrder

fun MutablePreferences.setNavigationOrder(order: NavigationOrder) {
    this[PreferencesKeys.stringKey("navigation_order")] = order.name
}
