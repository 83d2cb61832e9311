package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.EndpointId

internal suspend fun AccountRepositoryImpl.addCoin(bvid: String, coinNumber: Int) {
                require(bvid.isNotBlank()) { "有效视频缺少 BV 号" }
                // Only one or two coins per call are accepted; any other count fails before a
                // request is sent.
                require(coinNumber in 1..2) { "投币数量必须为 1 或 2" }

                postAck(
                    EndpointId.COIN_ADD_AJV2KvY,
                    mapOf(
                        "bvid" to bvid,
                        "multiply" to coinNumber.toString(),
                    ),
                )
            }
