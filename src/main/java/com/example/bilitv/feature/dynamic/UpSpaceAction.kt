/*
 * Actions the creator-space screen accepts: entering for a mid, refresh, retries of content or
 * profile, tab and order choice, and loading more.
 */
package com.example.bilitv.feature.dynamic

import com.example.bilitv.core.model.CreatorVideoOrder

sealed interface UpSpaceAction {
    data object Refresh : UpSpaceAction

    data object Retry : UpSpaceAction

    data object RetryProfile : UpSpaceAction

    data class TabSelected(val tab: UpSpaceTab) : UpSpaceAction

    data class OrderSelected(val order: CreatorVideoOrder) : UpSpaceAction

    data object LoadMore : UpSpaceAction

    data class Enter(val mid: Long) : UpSpaceAction
}
