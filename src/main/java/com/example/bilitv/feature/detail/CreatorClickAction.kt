/*
 * Saves state and then opens the creator route for one comment when it is invoked.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoComment

private class CreatorClickAction(
    private val save: () -> Unit,
    private val comment: VideoComment,
    private val onNavigate: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The save runs first and always runs, even when no creator route exists and nothing
        // navigates.
        save()
        commentCreatorRoute(comment)?.let(onNavigate)
    }
}
