/*
 * Immutable state of the mine screen: login identity, selected tab and favorite folder, loaded
 * video cards with paging cursor, and loading and error flags.
 */
package com.example.bilitv.feature.mine

import com.example.bilitv.core.content.FavoriteFolder
import com.example.bilitv.core.model.VideoCard

/**
 * Defaults describe a logged-out guest with no items, no next page and no error.
 */
data class MineUiState(
    val isLoggedIn: Boolean = false,
    val accountKey: String = "guest",
    val userName: String? = null,
    val selectedTab: MineTab = MineTab.History,
    val items: List<VideoCard> = emptyList(),
    val contentRevision: Long = 0L,
    val lastLoadedAtEpochMs: Long = 0L,
    val favoriteFolders: List<FavoriteFolder> = emptyList(),
    val selectedFavoriteFolderId: Long = 0L,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val nextPageKey: String? = null,
    val hasMore: Boolean = false,
    val error: String? = null
)
