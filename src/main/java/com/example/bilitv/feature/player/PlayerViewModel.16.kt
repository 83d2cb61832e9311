package com.example.bilitv.feature.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.FavoriteFolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.CancellationException

class PlayerViewModel(
    private val sessionRepository: SessionRepository,
    private val accountRepository: AccountRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PlayerUiState())
    private var interactionJob: Job? = null
    private var observedInteractionAccountKey: String? = null
    private var currentBvid: String? = null
    private var currentAid = 0L
    private var currentSeasonId = 0L
    private var controlsHideJob: Job? = null
    private var favoriteJob: Job? = null
    private var sourceGeneration = 0L
    private val favoriteOperationsInFlight = mutableSetOf<String>()
    private fun toggleFavorite() {
        if (currentSeasonId > 0L) {
            _uiState.value = _uiState.value.copy(featureUnavailableMessage = "影视内容暂不支持收藏")
            return
        }
        if (!ensureLoggedIn("收藏") || !ensureInteractionStatusLoaded()) return
        if (currentAid <= 0L) {
            _uiState.value = _uiState.value.copy(featureUnavailableMessage = "无法获取稿件编号，暂时不能收藏")
            return
        }
        if (_uiState.value.favoriteActionInProgress || _uiState.value.favoriteFoldersLoading) return
        // The current favorite flag selects removal mode, so a favorited video opens the picker
        // for removal.
        loadFavoriteFolders(_uiState.value.isFavorite)
    }

    private fun loadInteractionStatus(bvid: String?, aid: Long, generation: Long) {
        interactionJob?.cancel()
        // Captured before launching so that a result fetched for one account is dropped if the
        // observed account changes while the request runs.
        val expectedAccountKey = observedInteractionAccountKey
        interactionJob = viewModelScope.launch {
            try {
            val status = accountRepository.getVideoInteractionState(aid)
            // Every check must hold before publishing; a newer source, video, season or account
            // means this status belongs to something no longer shown.
            if (
                isActive &&
                generation == sourceGeneration &&
                currentBvid == bvid &&
                currentAid == aid &&
                currentSeasonId == 0L &&
                expectedAccountKey == observedInteractionAccountKey
            ) {
                _uiState.value = _uiState.value.copy(
                    isLiked = status.liked,
                    isCoined = status.coinCount > 0,
                    coinCount = status.coinCount.coerceAtLeast(0),
                    isFavorite = status.favorite,
                    interactionStatusLoaded = true,
                    featureUnavailableMessage = null,
                )
            }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not swallowed by the generic Exception handler
                // below and reported as a read failure.
                throw e
            } catch (_: Exception) {
                if (
                    isActive &&
                    generation == sourceGeneration &&
                    currentBvid == bvid &&
                    currentAid == aid &&
                    expectedAccountKey == observedInteractionAccountKey
                ) {
                    _uiState.value = _uiState.value.copy(
                        interactionStatusLoaded = false,
                        featureUnavailableMessage = "互动状态读取失败，请重进视频后再操作",
                    )
                }
            }
        }
    }

    private fun loadFavoriteFolders(
        removalMode: Boolean = _uiState.value.favoriteFolderRemovalMode,
    ) {
        if (!ensureLoggedIn("收藏") || !ensureInteractionStatusLoaded()) return
        val targetAid = currentAid
        if (targetAid <= 0L ||
            _uiState.value.favoriteFoldersLoading ||
            _uiState.value.favoriteActionInProgress
        ) {
            return
        }
        // Generation and account are captured now and compared after the request, discarding
        // results for a source or account that has since changed.
        val generation = sourceGeneration
        val accountKey = observedInteractionAccountKey
        _uiState.value = _uiState.value.copy(
            favoriteFoldersLoading = true,
            modalReturnToSettings = if (_uiState.value.favoriteFolderPickerVisible) {
                _uiState.value.modalReturnToSettings
            } else {
                _uiState.value.settingsPanelVisible
            },
            settingsPanelVisible = false,
            favoriteFolderPickerVisible = true,
            favoriteFolderRemovalMode = removalMode,
            favoriteFolders = emptyList(),
            errorMessage = null,
            controlsVisible = true,
        )
        // Stopped so the controls stay visible while the picker is shown.
        controlsHideJob?.cancel()
        favoriteJob?.cancel()
        favoriteJob = viewModelScope.launch {
            try {
                val folders = accountRepository.getAvailableFavoriteFolders(targetAid)
                    .distinctBy(FavoriteFolder::id)
                if (isActive &&
                    generation == sourceGeneration &&
                    currentAid == targetAid &&
                    accountKey == observedInteractionAccountKey &&
                    _uiState.value.favoriteFolderPickerVisible
                ) {
                    _uiState.value = _uiState.value.copy(
                        favoriteFoldersLoading = false,
                        favoriteFolders = folders,
                    )
                } else if (isActive && generation == sourceGeneration && currentAid == targetAid) {
                    _uiState.value = _uiState.value.copy(favoriteFoldersLoading = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (isActive && generation == sourceGeneration && currentAid == targetAid) {
                    _uiState.value = _uiState.value.copy(
                        favoriteFoldersLoading = false,
                        favoriteFolderPickerVisible = false,
                        errorMessage = "网络异常，收藏夹读取失败",
                    )
                    restoreModalOrigin()
                }
            }
        }
    }

    private fun updateFavoriteFolder(folderId: Long) {
        if (!ensureLoggedIn("收藏")) return
        val targetAid = currentAid
        if (targetAid <= 0L) return
        val folder = _uiState.value.favoriteFolders.firstOrNull { it.id == folderId } ?: return
        if (_uiState.value.favoriteFoldersLoading || _uiState.value.favoriteActionInProgress) return
        val knownStatus = folder.containsVideo
        // Without a confirmed membership, it is unknown whether the tap should add or remove, so
        // no request is sent.
        if (knownStatus == null) {
            _uiState.value = _uiState.value.copy(errorMessage = "此收藏夹关系尚未核实，请重新读取")
            return
        }
        val shouldRemove = knownStatus
        val generation = sourceGeneration
        val accountKey = observedInteractionAccountKey
        // Only one favorite operation per account and video may run at a time.
        val operationKey = "$accountKey:$targetAid"
        // A second tap for the same account and video returns here while the first write runs; the
        // key is removed in the finally block, so cancellation or failure also frees it.
        if (!favoriteOperationsInFlight.add(operationKey)) return
        _uiState.value = _uiState.value.copy(
            favoriteActionInProgress = true,
            errorMessage = null,
        )
        favoriteJob = viewModelScope.launch {
            try {
                accountRepository.setFavoriteFolders(
                    aid = targetAid,
                    selectedFolderId = folder.id.takeIf { shouldRemove.not() },
                    removedFolderId = folder.id.takeIf { shouldRemove },
                    liked = _uiState.value.isLiked,
                    coinCount = _uiState.value.coinCount,
                )
                val shouldCommit = isActive &&
                    generation == sourceGeneration &&
                    currentAid == targetAid &&
                    accountKey == observedInteractionAccountKey
                if (shouldCommit) {
                    _uiState.value = _uiState.value.copy(
                        favoriteActionInProgress = false,
                        isFavorite = shouldRemove.not(),
                        favoriteFolderPickerVisible = false,
                        errorMessage = null,
                    )
                    restoreModalOrigin()
                } else if (isActive && generation == sourceGeneration && currentAid == targetAid) {
                    _uiState.value = _uiState.value.copy(
                        favoriteActionInProgress = false,
                        errorMessage = "账号已变化，收藏结果已返回旧账号，请重新确认",
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (isActive && generation == sourceGeneration && currentAid == targetAid) {
                    _uiState.value = _uiState.value.copy(
                        favoriteActionInProgress = false,
                        errorMessage = "网络异常，收藏结果未确认，请重新读取收藏夹",
                    )
                }
            } finally {
                favoriteOperationsInFlight.remove(operationKey)
            }
        }
    }

    private fun dismissFavoriteFolderPicker() {
        // Refused while a write runs, because cancelling it would leave the server result unknown.
        if (_uiState.value.favoriteActionInProgress) return
        favoriteJob?.cancel()
        favoriteJob = null
        _uiState.value = _uiState.value.copy(
            favoriteFoldersLoading = false,
            favoriteFolderPickerVisible = false,
            favoriteFolderRemovalMode = false,
        )
        restoreModalOrigin()
    }

    private fun ensureLoggedIn(action: String): Boolean {
        if (sessionRepository.session.value.isLoggedIn) return true
        _uiState.value = _uiState.value.copy(featureUnavailableMessage = "请先登录后再$action")
        return false
    }

    private fun ensureInteractionStatusLoaded(): Boolean {
        if (_uiState.value.interactionStatusLoaded) return true
        _uiState.value = _uiState.value.copy(
            featureUnavailableMessage = "互动状态尚未确认，请稍后重新进入视频",
        )
        return false
    }
}
