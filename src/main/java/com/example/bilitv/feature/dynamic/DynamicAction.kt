/*
 * Closed set of actions for the dynamic feature, where only UpSelected carries data (its mid), and
 * being sealed lets a when over them be exhaustive.
 */
package com.example.bilitv.feature.dynamic

sealed interface DynamicAction {
    data object Enter : DynamicAction
    data object Login : DynamicAction
    data object LoadMoreUps : DynamicAction
    data object RetryUps : DynamicAction
    data class UpSelected(
        val mid: Long,
    ) : DynamicAction

    data object LoadMoreContent : DynamicAction
    data object RetryContent : DynamicAction
    data object Refresh : DynamicAction
}
