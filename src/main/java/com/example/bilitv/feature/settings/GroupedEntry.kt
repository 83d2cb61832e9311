package com.example.bilitv.feature.settings

/**
 * File-private pair; data class equality compares both group and entry.
 */
private data class GroupedEntry(val group: SettingsGroup, val entry: SettingEntry)
