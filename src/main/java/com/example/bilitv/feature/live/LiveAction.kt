/*
 * Sealed set of events for the live feature, so a `when` over them can cover every case.
 */
package com.example.bilitv.feature.live

sealed interface LiveAction {
    data object Enter : LiveAction
    /**
     * Areas and sub-areas are picked by string, not numeric id.
     */
    data class AreaSelected(val area: String) : LiveAction
    data class SubAreaSelected(val subArea: String) : LiveAction
    data object LoadMore : LiveAction
    data object Refresh : LiveAction
    data object Retry : LiveAction
    data object FirstRoomFocusDone : LiveAction
    data class RoomClicked(val roomId: Long) : LiveAction
}
