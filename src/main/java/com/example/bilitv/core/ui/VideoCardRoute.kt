/*
 * Builds detail-page routes from video cards and search results and turns them into player routes
 * when needed. A route may carry a force-detail prefix; resolveVideoCardRoute strips it and keeps
 * the detail route if forced or in DETAIL mode, otherwise rewrites it to the matching player route
 * with its query kept.
 */
package com.example.bilitv.core.ui

import com.example.bilitv.core.model.SearchItem
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.model.VideoCardOpenMode

/**
 * A season id wins over bvid and aid; epId is appended only when positive, e.g. season 12 with
 * epId 0 gives detail/pgc/12.
 */
fun videoCardDetailRoute(card: VideoCard): String? {
    val seasonId = card.seasonId
    if (seasonId != null) {
        return buildString {
            append("detail/pgc/")
            append(seasonId)
            card.epId?.takeIf { it > 0L }?.let { epId ->
                append("?epId=")
                append(epId)
            }
        }
    }

    if (card.bvid.isNotBlank()) return "detail/${card.bvid}"
    if (card.aid > 0L) return "detail/aid/${card.aid}"
    return null
}

fun videoCardDetailRoute(item: SearchItem): String? =
    item.bvid.takeIf { it.isNotBlank() }?.let { bvid -> "detail/$bvid" }

/** The same route, called on the card. */
@JvmName("videoCardDetailRouteOf")
fun VideoCard.videoCardDetailRoute(): String? = videoCardDetailRoute(this)

fun forceVideoDetailRoute(route: String): String = FORCE_DETAIL_PREFIX + route

/** The same prefix, called on the route. */
@JvmName("forceVideoDetailRouteOf")
fun String.forceVideoDetailRoute(): String = forceVideoDetailRoute(this)

fun resolveVideoCardRoute(route: String, mode: VideoCardOpenMode): String {
    val forceDetail = route.startsWith(FORCE_DETAIL_PREFIX)
    val detailRoute = route.removePrefix(FORCE_DETAIL_PREFIX)
    if (forceDetail || mode == VideoCardOpenMode.DETAIL) return detailRoute

    val queryStart = detailRoute.indexOf('?')
    val baseRoute = if (queryStart >= 0) detailRoute.substring(0, queryStart) else detailRoute
    val query = detailRoute.substringAfter('?', "").takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()
    return when {
        // Checked before the generic detail/ case, which would also match these routes.
        baseRoute.startsWith("detail/pgc/") ->
            "player/pgc/${baseRoute.removePrefix("detail/pgc/")}$query"
        baseRoute.startsWith("detail/aid/") ->
            "player/aid/${baseRoute.removePrefix("detail/aid/")}$query"
        // Plain bvid routes get a /0 segment before the query, e.g. detail/BV1?p=2 becomes
        // player/BV1/0?p=2.
        baseRoute.startsWith("detail/") ->
            "player/${baseRoute.removePrefix("detail/")}/0$query"
        else -> detailRoute
    }
}

private const val FORCE_DETAIL_PREFIX = "force-detail:"
