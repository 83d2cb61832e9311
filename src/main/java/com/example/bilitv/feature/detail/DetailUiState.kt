/*
 * Holds one immutable snapshot of a video detail screen: the video and its related videos, each
 * with its own loading and error fields, favourite-folder picker state, and like, coin, favourite
 * and watch-later status with flags for which parts have loaded.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.content.FavoriteFolder
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.model.VideoDetail

/**
 * Every field has a default, so the no-argument constructor gives an empty, not-loading state with
 * no video and zero coins; the generated copy() makes a new snapshot that changes only the named
 * fields.
 */
data class DetailUiState(
    val loading: Boolean = false,
    val actionInProgress: Boolean = false,
    val favoriteFolders: List<FavoriteFolder> = emptyList(),
    val favoriteFolderPickerVisible: Boolean = false,
    val favoriteFolderRemovalMode: Boolean = false,
    val favoriteFoldersLoading: Boolean = false,
    val videoDetail: VideoDetail? = null,
    val relatedVideos: List<VideoCard> = emptyList(),
    val relatedVideosLoading: Boolean = false,
    val relatedVideosError: String? = null,
    val isFavorite: Boolean = false,
    val isInWatchLater: Boolean = false,
    val interactionStatusLoaded: Boolean = false,
    val relationLoaded: Boolean = false,
    val watchLaterLoaded: Boolean = false,
    val isLiked: Boolean = false,
    val coinCount: Int = 0,
    val coinConfirmationVisible: Boolean = false,
    val coinResultUncertain: Boolean = false,
    val error: String? = null,
)
