/*
 * Describes the kinds of rows a settings screen can show, each with an id and title: a clickable
 * action, a read-only value, a choice from a list of options, and an on/off switch.
 */
package com.example.bilitv.feature.settings

sealed interface SettingEntry {
    val id: String
    val title: String

    data class Action(override val id: String, override val title: String, val value: String, val onClick: () -> Unit) : SettingEntry
    data class Info(override val id: String, override val title: String, val value: String) : SettingEntry
    /**
     * The value shown and the string passed to onSelected are both plain strings, so they are
     * expected to match entries in options.
     */
    data class Select(
        override val id: String,
        override val title: String,
        val value: String,
        val options: List<String>,
        val onSelected: (String) -> Unit,
    ) : SettingEntry
    /**
     * Carries no new state of its own; the current state sits in enabled and onToggle takes no
     * argument.
     */
    data class Toggle(override val id: String, override val title: String, val enabled: Boolean, val onToggle: () -> Unit) : SettingEntry
}
