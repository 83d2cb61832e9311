package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.EndpointId

private suspend fun AccountRepositoryImpl.setLiked(bvid: String, liked: Boolean) {
        require(bvid.isNotBlank()) { "有效视频缺少 BV 号" }
        postAck(
            EndpointId.ARCHIVE_LIKE,
            mapOf("bvid" to bvid, "like" to if (liked) "1" else "2"),
        )
    }
