/*
 * Looks up the favorite folders offered for one video by aid.
 */
package com.example.bilitv.feature.player

internal suspend fun PlayerViewModel.fetchFavoriteFolders(aid: Long) = accountRepository.getFavoriteFoldersForVideo(aid)
