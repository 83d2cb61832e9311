/*
 * Defines a titled panel row whose options each pair a string with an action to run.
 */
package com.example.bilitv.feature.player

data class PanelRowDef(
    val id: String,
    val title: String,
    val options: List<Pair<String, () -> Unit>>,
    val groupId: String? = null,
    val helpText: String? = null,
    val optionIds: List<String> = emptyList()
)
