/*
 * Holds home paging constants and maps a recommendation item to a VideoCard, treating missing
 * stats as zero views and a missing owner as an empty name.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.dto.RecommendItem

private const val HOME_CACHE_TTL_MS: Long = 15 * 60 * 1000

internal const val POPULAR_PAGE_SIZE: Int = 20

internal fun RecommendItem.toHomeVideoCard(): VideoCard =
	VideoCard(
		bvid = bvid,
		title = title,
		coverUrl = pic,
		duration = duration,
		viewCount = stat?.view ?: 0,
		ownerName = owner?.name.orEmpty(),
		publishedAtEpochSeconds = pubdate,
	)
