/*
 * A two-step favorite picker: picking a folder opens a confirmation, and only confirming it emits
 * a Commit. key always reconciles against the current folder ids, and activate does when not busy,
 * so a confirmation for a removed folder falls back to the folder list. confirmingFolderId decides
 * which focus is live. No Close is emitted while a confirmation is open.
 */
package com.example.bilitv.feature.player

import android.view.KeyEvent

internal data class TvFavoritePanelState(
    val focus: TvInteractionFocus = TvInteractionFocus(),
    val confirmingFolderId: Long? = null,
    val confirmationFocus: TvInteractionFocus = TvInteractionFocus("cancel")
) {
    // Drops a pending confirmation whose folder no longer exists.
    fun reconcile(folderIds: Set<Long>): TvFavoritePanelState {
        val confirming = confirmingFolderId
        return if (confirming != null && confirming !in folderIds) copy(confirmingFolderId = null) else this
    }

    fun activate(id: String?, folderIds: Set<Long>, busy: Boolean): TvFavoritePanelTransition {
        // When busy, the state comes back without reconciling.
        if (busy) return TvFavoritePanelTransition(this)
        val reconciled = reconcile(folderIds)
        val confirming = reconciled.confirmingFolderId
        // During a confirmation only the confirm and cancel ids act; folder, retry and close ids
        // are ignored.
        if (confirming != null) {
            return when (id) {
                "confirm" -> TvFavoritePanelTransition(reconciled, TvFavoritePanelEffect.Commit(confirming))
                "cancel" -> TvFavoritePanelTransition(reconciled.copy(confirmingFolderId = null))
                else -> TvFavoritePanelTransition(reconciled)
            }
        }
        // Only ids like folder:42 whose number is a known folder qualify; folder:abc or an unknown
        // folder:99 yield null and fall through to the id checks below.
        val folderId = id?.takeIf { it.startsWith("folder:") }
            ?.removePrefix("folder:")
            ?.toLongOrNull()
            ?.takeIf(folderIds::contains)
        return when {
            // Each new confirmation restarts its focus on cancel.
            folderId != null -> TvFavoritePanelTransition(reconciled.copy(
                confirmingFolderId = folderId,
                confirmationFocus = TvInteractionFocus("cancel")
            ))
            id == "retry" -> TvFavoritePanelTransition(reconciled, TvFavoritePanelEffect.Retry)
            id == "close" -> TvFavoritePanelTransition(reconciled, TvFavoritePanelEffect.Close)
            else -> TvFavoritePanelTransition(reconciled)
        }
    }

    fun key(
        ids: List<String>,
        folderIds: Set<Long>,
        key: Int,
        repeat: Int,
        busy: Boolean
    ): TvFavoritePanelTransition {
        // Reconciling before the busy check means even ignored input clears a stale confirmation.
        val reconciled = reconcile(folderIds)
        if (busy || suppressModalRepeat(key, repeat)) return TvFavoritePanelTransition(reconciled)
        val confirmation = reconciled.confirmingFolderId != null
        // While confirming, navigation acts on the confirmation dialog instead of the folder list.
        val currentFocus = if (confirmation) reconciled.confirmationFocus else reconciled.focus
        return when {
            key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN -> {
                // The same ids list drives whichever focus is active.
                val moved = currentFocus.move(ids, if (key == KeyEvent.KEYCODE_DPAD_UP) -1 else 1)
                TvFavoritePanelTransition(if (confirmation) reconciled.copy(confirmationFocus = moved) else reconciled.copy(focus = moved))
            }
            // activate reconciles again, which changes nothing here.
            isConfirmKey(key) -> reconciled.activate(ids.getOrNull(currentFocus.index(ids)), folderIds, busy)
            isCloseKey(key) || key == KeyEvent.KEYCODE_DPAD_LEFT -> when {
                // Back or left first dismisses an open confirmation; a second press closes the
                // panel.
                confirmation -> TvFavoritePanelTransition(reconciled.copy(confirmingFolderId = null))
                else -> TvFavoritePanelTransition(reconciled, TvFavoritePanelEffect.Close)
            }
            else -> TvFavoritePanelTransition(reconciled)
        }
    }
}
