package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.EndpointId

private suspend fun AccountRepositoryImpl.removeFromFavorite(aid: Long, folderId: Long) {
        require(aid > 0L) { "有效稿件缺少 aid" }
        require(folderId > 0L) { "有效收藏夹缺少 ID" }
        // add_media_ids goes out empty, so this request names only folderId for removal.
        postAck(
            EndpointId.FAVORITE_RESOURCE_DEAL,
            mapOf(
                "rid" to aid.toString(),
                "type" to "2",
                "add_media_ids" to "",
                "del_media_ids" to folderId.toString(),
            ),
        )
    }
