package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.network.dto.WatchLaterData

private suspend fun AccountRepositoryImpl.isInWatchLater(aid: Long): Boolean {
        require(aid > 0L) { "有效稿件缺少 aid" }
        // first() throws if the catalog has no WATCH_LATER_LIST entry, so a catalog mistake fails
        // here, not silently.
        val policy = EndpointCatalog.all.first { it.id == EndpointId.WATCH_LATER_LIST }
        val request = requestFactory.buildRequest(policy)
        val envelope = apiExecutor.executeEnvelope(
            policy = policy,
            request = request,
            transform = { json.decodeFromString(BiliEnvelope.serializer(WatchLaterData.serializer()), it) },
        ).requireWatchLaterContains(aid)
        return envelope
    }
