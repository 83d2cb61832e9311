/*
 * Pairs a setting entry with the settings group it belongs to.
 */
package com.example.bilitv.feature.settings

internal data class GroupedEntry(val group: SettingsGroup, val entry: SettingEntry)
