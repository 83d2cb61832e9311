package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.api.EndpointCatalog
import com.example.bilitv.core.api.EndpointId
import com.example.bilitv.core.content.AccountDataException
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.dto.BangumiFollowData

import java.util.concurrent.CancellationException

internal suspend fun AccountRepositoryImpl.getBangumiFollowPage(vmid: String, pageKey: String, type: Int): PageResult<VideoCard> {
                require(vmid.isNotBlank()) { "账号编号不可用" }

                return runCatching {
                    // first throws if the catalog has no such entry, and that is wrapped below
                    // like any other failure.
                    val policy = EndpointCatalog.all.first { it.id == EndpointId.BANGUMI_FOLLOW_AJV2KvY }
                    val pageNumber = decodePageKey(pageKey)
                    val response = apiExecutor.executeEnvelope(
                        endpointPolicy = policy,
                        request = requestFactory.buildRequest(
                            policy = policy,
                            inputs = mapOf(
                                "vmid" to vmid,
                                "type" to type.toString(),
                                "pn" to pageNumber.toString(),
                                "ps" to "20",
                            ),
                        ),
                    ) { body ->
                        json.decodeFromString(BiliEnvelope.serializer(BangumiFollowData.serializer()), body)
                    }
                    // Missing data counts as a failure rather than an empty page.
                    val follows = response.data
                        ?: throw AccountDataException("追番列表响应缺少数据")
                    // Status text prefers the new-episode label, then the finished label, then the
                    // badge, then a default.
                    val movies = follows.list.map { item ->
                        VideoCard(
                            bvid = "",
                            title = item.title,
                            coverUrl = item.cover,
                            durationSeconds = 0,
                            publishedAtSeconds = 0,
                            statusText = item.newEp?.indexShow
                                ?.takeIf { value -> value.isNotBlank() }
                                ?: if (item.isFinish == 1) "已完结" else item.badge.ifBlank { "追番中" },
                            seasonId = item.seasonId.takeIf { value -> value > 0L },
                        )
                    }
                    // Only a full page of 20 implies more may follow. Paging also stops after page
                    // 100, so page 100 yields no next key.
                    PageResult(
                        items = movies,
                        nextPageKey = (pageNumber + 1).toString()
                            .takeIf { movies.size == 20 && pageNumber < 100 },
                        hasMore = movies.size == 20 && pageNumber < 100,
                    )
                }.getOrElse { error ->
                    // Cancellation and non-Exception throwables pass through unwrapped.
                    if (error is CancellationException || error !is Exception) throw error
                    // Any other Exception thrown while loading or mapping is wrapped, keeping the
                    // original as the cause.
                    throw AccountDataException("追番列表加载失败", error)
                }
            }
