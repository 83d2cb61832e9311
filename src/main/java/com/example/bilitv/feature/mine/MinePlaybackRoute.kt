/*
 * History cards open the same detail route as any other video card.
 */
package com.example.bilitv.feature.mine

import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.ui.videoCardDetailRoute

fun historyCardRoute(card: VideoCard): String? = videoCardDetailRoute(card)
