package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.EndpointId

private suspend fun AccountRepositoryImpl.setFavorite(aid: Long, favorite: Boolean) {
        require(aid > 0L) { "有效稿件缺少 aid" }
        val mid = getCurrentMidOrThrow()
        val folders = getFavoriteFoldersOrThrow(mid)

        val addIds: String
        val removeIds: String
        if (favorite) {
            // Adding always targets the first returned folder; an empty list or a non-positive ID
            // there aborts before any request.
            val target = folders.firstOrNull()?.id?.takeIf { it > 0L }
                ?: error("账号没有可用的默认收藏夹")
            addIds = target.toString()
            removeIds = ""
        } else {
            addIds = ""
            // Unfavoriting removes from every folder with a positive ID, e.g. IDs 5, 5, 9 become
            // "5,9".
            removeIds = folders.map { it.id }
                .filter { it > 0L }
                .distinct()
                .joinToString(",")
                .ifEmpty { error("未能读取账号收藏夹，取消收藏未执行") }
        }

        postAck(
            EndpointId.FAVORITE_RESOURCE_DEAL,
            mapOf(
                "rid" to aid.toString(),
                "type" to "2",
                "add_media_ids" to addIds,
                "del_media_ids" to removeIds,
            ),
        )
    }
