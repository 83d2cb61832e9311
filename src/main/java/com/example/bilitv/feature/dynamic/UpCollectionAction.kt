/*
 * User actions for one creator's collection screen: entering with a mid and optional collection,
 * refreshing, retrying, loading more.
 */
package com.example.bilitv.feature.dynamic

import com.example.bilitv.core.model.CreatorCollectionId

sealed interface UpCollectionAction {
    data class Enter(
        val mid: Long,
        val collection: CreatorCollectionId?,
    ) : UpCollectionAction

    data object Refresh : UpCollectionAction

    data object Retry : UpCollectionAction

    data object LoadMore : UpCollectionAction
}
