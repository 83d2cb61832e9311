/*
 * Loads the video identified by a bvid or aid into the player's UI state, optionally as an entry
 * of a collection, and then starts playback. It first resets per-video fields and publishes a
 * resolving state. It then fetches or reuses the video detail. For an explicit collection it
 * either validates a retained collection or pages through the collection until it is complete,
 * before choosing the page and calling preparePlayback. Every suspension point is followed by a
 * check of sourceGeneration and scope activity, so a newer load can supersede this one without its
 * results leaking into the state.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.PlaybackCheckpoint
import com.example.bilitv.core.model.PlaybackState
import com.example.bilitv.core.model.VideoCollection
import com.example.bilitv.core.model.VideoPage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal suspend fun PlayerViewModel.loadVideoBody(
    generation: Long,
    bvid: String,
    lookupAid: Long?,
    lookupKey: String,
    collectionIndex: Int?,
    explicitCollection: Boolean,
    retainedCollection: VideoCollection?,
    resumeCollectionLoad: CollectionPageLoad?,
    cid: Long?,
    switchingCheckpoint: PlaybackCheckpoint?,
    scope: CoroutineScope,
) {
    // A generation that no longer matches sourceGeneration means a newer load has started, so this
    // one exits before touching any shared field.
    if (generation != sourceGeneration) return
    currentDescriptor = null
    currentContentKey = ""
    currentDurationMs = 0L
    resumedFromCheckpoint = false
    currentBvid = bvid
    currentAid = lookupAid ?: 0L
    currentSeasonId = 0L
    currentPgcEpId = 0L
    currentPgcBvid = ""
    currentPgcAid = 0L
    currentPgcCid = 0L
    val loadingState = _uiState.value
    val loadingStatus = PlaybackState.Resolving(lookupKey)
    // Progress is only shown when a collection must be fetched. It resumes the counts of an
    // interrupted load if there is one, otherwise it starts at 0 loaded with an unknown total.
    val progress = if (explicitCollection && retainedCollection == null) resumeCollectionLoad?.progress(true)
        ?: CollectionLoadProgress(
            loadedCount = 0,
            totalCount = null,
            loading = true,
        ) else null
    _uiState.value = loadingState.copy(
        playbackState = loadingStatus,
        title = retainedCollection?.items?.getOrNull(collectionIndex ?: -1)?.video?.title ?: "",
        pages = emptyList(),
        currentPageIndex = 0,
        isPgc = false,
        collectionMode = explicitCollection,
        collection = retainedCollection,
        currentCollectionIndex = collectionIndex ?: 0,
        collectionLoadProgress = progress,
        currentBvid = bvid,
        currentAid = lookupAid ?: 0L,
        currentCid = cid?.takeIf { it > 0L } ?: 0L,
        ownerName = "",
        ownerAvatar = "",
        isLiked = false,
        isCoined = false,
        coinCount = 0,
        isFavorite = false,
        favoriteFolderPickerVisible = false,
        error = null,
    )

    try {
        if (switchingCheckpoint != null) persistCheckpoint(switchingCheckpoint, generation)
        if (!scope.isActive || generation != sourceGeneration) return
        // When resuming a partial collection load that still has pages to fetch, the detail
        // captured by that load is reused instead of being fetched again.
        val detail = if (resumeCollectionLoad?.nextAid != null) {
            resumeCollectionLoad.detail
        } else if (bvid.isNotBlank()) {
            awaitSourceInfo { fetchVideoDetail(bvid) }
        } else {
            awaitSourceInfo { loadVideoDetail(lookupAid) }
        }
        if (!scope.isActive || generation != sourceGeneration) return
        // require(false) throws IllegalArgumentException, which reaches the generic catch below
        // and reports the collection failure.
        if (explicitCollection && retainedCollection == null && (detail.bvid != bvid || detail.aid <= 0L)) {
            require(false) { "当前稿件身份不匹配" }
        }
        if (explicitCollection && retainedCollection == null) {
            _uiState.update { it.copy(
                title = detail.title,
                currentAid = detail.aid,
                ownerName = detail.ownerName,
                ownerAvatar = detail.ownerAvatar,
            ) }
        }
        val collectionSelection = if (explicitCollection) {
            val sourceCollection = retainedCollection
                ?: detail.collection
                ?: throw IllegalArgumentException("当前稿件没有可用合集")
            if (retainedCollection != null) {
                validateCollectionTarget(sourceCollection, requireNotNull(collectionIndex), detail, cid)
            } else {
                // A complete seed collection with no resume state needs no paging, so the detail
                // is used as is.
                val collectionDetail = if (sourceCollection.isComplete && resumeCollectionLoad == null) {
                    detail
                } else {
                    val initialState = resumeCollectionLoad?.copy(detail = detail)
                        ?: CollectionPageLoad(
                            seed = sourceCollection,
                            detail = detail,
                            requestedBvid = bvid,
                            requestedCid = cid,
                        )
                    // pendingCollectionLoad is updated after every accepted page and cleared only
                    // after the final state is published.
                    pendingCollectionLoad = initialState
                    _uiState.update { it.copy(collectionLoadProgress = initialState.progress(true)) }
                    var current = initialState
                    // Fetch the remaining collection pages until the collection is complete.
                    while (current.nextAid != null) {
                        val page = awaitSourceInfo { fetchCollectionPage(current) }
                        // Checked after each page so that a superseded or cancelled load stops
                        // before merging a stale page.
                        if (!scope.isActive || generation != sourceGeneration) return
                        current = acceptCollectionPage(current, page)
                        pendingCollectionLoad = current
                        _uiState.update { it.copy(collectionLoadProgress = current.progress(true)) }
                    }
                    detail.copy(collection = current.completedCollection())
                }
                resolveCollectionEntry(collectionDetail, bvid, cid)
            }
        } else {
            null
        }
        currentBvid = detail.bvid
        currentAid = detail.aid
        // A detail without pages gets one synthetic page carrying the requested cid, or 0 when
        // none was given, so a page can always be selected.
        val pages = detail.pages.ifEmpty { listOf(VideoPage(cid ?: 0L, 1, "", 0L)) }
        val targetPageCid = collectionSelection?.let { selected ->
            selected.collection.items[selected.index].cid
        } ?: cid
        // indexOfFirst returns -1 when the target is null or absent. For example, with page cids
        // 10 and 20 and a target of 30 the result is coerced to 0, the first page.
        val pageIndex = pages.indexOfFirst { targetPageCid != null && it.cid == targetPageCid }.coerceAtLeast(0)
        val page = pages.getOrNull(pageIndex) ?: return
        currentCid = page.cid
        _uiState.value = _uiState.value.copy(
            title = detail.title,
            ownerName = detail.ownerName,
            ownerAvatar = detail.ownerAvatar,
            pages = pages,
            currentPageIndex = pageIndex,
            collection = collectionSelection?.collection,
            currentCollectionIndex = collectionSelection?.index ?: 0,
            collectionLoadProgress = null,
            currentBvid = detail.bvid,
            currentAid = detail.aid,
            currentCid = page.cid,
        )
        pendingCollectionLoad = null
        // Interaction status is only loaded for a logged-in session, and generation is rechecked
        // afterwards because that call may suspend.
        if (sessionRepository.session.value.isLoggedIn) loadInteractionStatus(detail.bvid, detail.aid, generation)
        if (generation != sourceGeneration) return
        preparePlayback(defaultQn, 0L, generation)
    } catch (error: CancellationException) {
        // Cancellation of the current generation during a collection load is shown as a retryable
        // error with loading cleared. The exception is always rethrown so cancellation still
        // propagates.
        if (explicitCollection && generation == sourceGeneration) {
            interactionJob?.cancel()
            _uiState.update {
                it.copy(
                    playbackState = PlaybackState.Error("CollectionInterrupted", true),
                    collectionLoadProgress = it.collectionLoadProgress?.copy(loading = false),
                    error = "合集加载已中断，请重试",
                )
            }
        }
        throw error
    } catch (error: Exception) {
        // Failures of a superseded or inactive load are dropped silently so they cannot overwrite
        // the newer load's state.
        if (!scope.isActive || generation != sourceGeneration) return
        if (explicitCollection) interactionJob?.cancel()
        // Any loading progress is kept but marked not loading, and the message differs between
        // collection and single-video loads.
        _uiState.value = _uiState.value.copy(
            playbackState = PlaybackState.Error("NetworkUnavailable", false),
            collectionLoadProgress = _uiState.value.collectionLoadProgress?.copy(loading = false),
            error = if (explicitCollection) "合集播放失败，请重试：${error.message}" else "获取播放地址失败: ${error.message}",
        )
    }
}
