package com.example.bilitv.core.content.impl

import com.example.bilitv.core.content.FavoriteFolder

internal suspend fun AccountRepositoryImpl.getFavoriteFoldersForVideo(aid: Long): List<FavoriteFolder> {
                require(aid > 0L)
                val userId = getCurrentMidOrThrow()

                // Folders with non-positive IDs are dropped, since addToFavorite would reject
                // them.
                return getFavoriteFoldersOrThrow(userId, aid)
                    .filter { folder -> folder.id > 0L }
                    .map { folder -> folder.toVideoFavoriteFolder() }
            }
