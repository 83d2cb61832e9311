/*
 * Click handler that builds a creator-collection route from the space's mid and the collection's
 * key and name.
 */
package com.example.bilitv.feature.dynamic

import com.example.bilitv.core.model.CreatorCollection
import com.example.bilitv.core.ui.creatorCollectionRoute

internal class CreatorCollectionClick(
    private val state: UpSpaceUiState,
    private val collection: CreatorCollection,
    private val onNavigate: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Navigation happens only when the route builder returns non-null; otherwise the click
        // does nothing.
        creatorCollectionRoute(state.mid, collection.key, collection.name)?.let(onNavigate)
    }
}
