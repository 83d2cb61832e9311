package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoCard

/**
 * Matches the (VideoCard) -> Any key parameter of RelatedItemKey.
 */
fun relatedVideoKey(item: VideoCard): String = item.key
