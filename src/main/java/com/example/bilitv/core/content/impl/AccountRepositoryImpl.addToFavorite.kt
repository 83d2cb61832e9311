package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.EndpointId

internal suspend fun AccountRepositoryImpl.addToFavorite(aid: Long, folderId: Long) {
                // Both IDs must be positive; zero or negative values fail with
                // IllegalArgumentException before any request is made.
                require(aid > 0L) { "有效稿件缺少 aid" }
                require(folderId > 0L) { "有效收藏夹缺少 ID" }

                postAck(
                    EndpointId.FAVORITE_RESOURCE_DEAL_AJV2KvY,
                    mapOf(
                        "rid" to aid.toString(),
                        "type" to "2",
                        "add_media_ids" to folderId.toString(),
                        "del_media_ids" to "",
                    ),
                )
            }
