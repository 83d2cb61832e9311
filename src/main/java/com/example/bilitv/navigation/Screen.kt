/*
 * Each navigation destination is a route pattern whose braces mark path or query arguments, and
 * several destinations pair that pattern with a createRoute that substitutes real values into a
 * concrete path.
 */
package com.example.bilitv.navigation

import com.example.bilitv.core.ui.liveRoomRoute

sealed class Screen(val route: String) {
    data object Home : Screen("home")
    data object Live : Screen("live")
    data object Detail : Screen("detail/{bvid}") {
        fun createRoute(bvid: String) = "detail/$bvid"
    }
    data object DetailByAid : Screen("detail/aid/{aid}") {
        fun createRoute(aid: Long) = "detail/aid/$aid"
    }
    data object Player : Screen("player/{bvid}/{cid}") {
        fun createRoute(bvid: String, cid: Long) = "player/$bvid/$cid"
    }
    data object PlayerByAid : Screen("player/aid/{aid}") {
        fun createRoute(aid: Long) = "player/aid/$aid"
    }
    data object CollectionPlayer : Screen("player/collection/{bvid}/{cid}")
    data object Category : Screen("category/{tid}") {
        fun createRoute(tid: Int) = "category/$tid"
    }
    data object Search : Screen("search")
    data object LivePlayer : Screen("liveplayer/{roomId}?title={title}") {
        /**
         * Delegates to liveRoomRoute and wraps it in requireNotNull, so a null result throws
         * IllegalArgumentException instead of returning a null route.
         */
        fun createRoute(roomId: Long, title: String = ""): String = requireNotNull(liveRoomRoute(roomId, title))
    }
    data object Login : Screen("login")
    data object Dynamic : Screen("dynamic")
    data object Mine : Screen("mine/{type}") {
        fun createRoute(type: String) = "mine/$type"
    }
    data object Settings : Screen("settings")
    data object PgcDetail : Screen("detail/pgc/{seasonId}?epId={epId}") {
        fun createRoute(seasonId: Long, epId: Long? = null): String {
            // An epId that is null, zero or negative drops the query, so createRoute(7, 0) gives
            // "detail/pgc/7" while createRoute(7, 3) gives "detail/pgc/7?epId=3".
            return if (epId != null && epId > 0) "detail/pgc/$seasonId?epId=$epId"
            else "detail/pgc/$seasonId"
        }
    }
    data object PgcPlayer : Screen("player/pgc/{seasonId}?epId={epId}") {
        fun createRoute(seasonId: Long, epId: Long? = null): String {
            // Same epId rule as PgcDetail, so createRoute(7, null) yields "player/pgc/7".
            return if (epId != null && epId > 0) "player/pgc/$seasonId?epId=$epId"
            else "player/pgc/$seasonId"
        }
    }

    /**
     * The mid path argument is followed by five query arguments in the pattern.
     */
    data object UpSpace : Screen("space/{mid}?name={name}&face={face}&description={description}&fans={fans}&videos={videos}")
    data object UpCollection : Screen("space/{mid}/collection/{kind}/{collectionId}?title={title}")

    data object VideoComments : Screen("comments/{aid}?title={title}")
    data object CommentReplies : Screen("comments/{aid}/replies/{rootId}?title={title}")
}
