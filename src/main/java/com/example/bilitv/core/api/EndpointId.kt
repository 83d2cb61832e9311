/*
 * Gives each backend endpoint a fixed string key, so callers refer to it by a typed constant
 * instead of a raw string. The value class wraps a single String, so two EndpointId values are
 * equal exactly when their strings are equal. Each constant in the companion is one such key. Keys
 * are dotted lowercase names grouped by a leading area such as device, video, live or creator.
 */
package com.example.bilitv.core.api

@JvmInline
value class EndpointId(val value: String) {
    /**
     * Every key below is distinct, so lookups keyed by EndpointId cannot collide; a new constant
     * that reused an existing string would be equal to that one.
     */
    companion object {
        val ACCOUNT_NAV = EndpointId("account.nav")
        val FINGERPRINT_SPI = EndpointId("device.fingerprint.spi")
        val BILI_HOME_COOKIE = EndpointId("device.home_cookie")
        val GEN_WEB_TICKET = EndpointId("device.web_ticket")
        val BUVID_ACTIVATE = EndpointId("device.buvid_activate")
        val VIDEO_PLAYURL = EndpointId("video.playurl")
        val VIDEO_VIEW = EndpointId("video.view")
        val VIDEO_RELATED = EndpointId("video.related")
        /**
         * The string, not the constant name, is the identity: this UGC_ constant lives under the
         * video.collection area.
         */
        val UGC_COLLECTION_INFO = EndpointId("video.collection.info")
        val UGC_COLLECTION_PAGE = EndpointId("video.collection.page")
        val HOME_RECOMMEND = EndpointId("home.recommend")
        val HOME_POPULAR = EndpointId("home.popular")
        val HOME_CHANNEL_FEED = EndpointId("home.channel_feed")
        val HOME_RANKING = EndpointId("home.ranking")
        val HOME_REGION_LATEST = EndpointId("home.region_latest")
        val PGC_RANK = EndpointId("pgc.rank")
        val SEARCH_TYPE = EndpointId("search.type")
        val SEARCH_SUGGEST = EndpointId("search.suggest")
        val SEARCH_HOT_SQUARE = EndpointId("search.hot.square")
        val AUTH_WEB_QR_GENERATE = EndpointId("auth.web_qr.generate")
        val AUTH_WEB_QR_POLL = EndpointId("auth.web_qr.poll")
        val DANMAKU_VIEW = EndpointId("danmaku.view")
        val DANMAKU_SEGMENT = EndpointId("danmaku.segment")
        val LIVE_ROOM_PLAY_INFO = EndpointId("live.room_play_info")
        val LIVE_DANMU_INFO = EndpointId("live.danmu_info")
        val LIVE_INDEX = EndpointId("live.index")
        val LIVE_AREAS = EndpointId("live.areas")
        val LIVE_AREA_ROOMS = EndpointId("live.area_rooms")
        val LIVE_AREA_ROOM_PAGE = EndpointId("live.area_room_page")
        val PGC_SEASON = EndpointId("pgc.season")
        val PGC_PLAYURL = EndpointId("pgc.playurl")
        val PGC_FILTER = EndpointId("pgc.filter")
        /**
         * Matching is on the whole string, so pgc.filter.condition and pgc.filter above are
         * separate keys despite the shared prefix.
         */
        val PGC_FILTER_CONDITION = EndpointId("pgc.filter.condition")
        val PGC_FEED = EndpointId("pgc.feed")
        val PGC_FEED_V3 = EndpointId("pgc.feed.v3")
        val HISTORY_CURSOR = EndpointId("history.cursor")
        val WATCH_LATER_LIST = EndpointId("watchlater.list")
        val WATCH_LATER_ADD = EndpointId("watchlater.add")
        val WATCH_LATER_REMOVE = EndpointId("watchlater.remove")
        val FAVORITE_FOLDERS = EndpointId("favorite.folders")
        val FAVORITE_RESOURCES = EndpointId("favorite.resources")
        val FAVORITE_STATUS = EndpointId("favorite.status")
        val FAVORITE_RESOURCE_DEAL = EndpointId("favorite.resource.deal")
        val BANGUMI_FOLLOW = EndpointId("bangumi.follow")

        val UGC_VOTE = EndpointId("ugc.vote")
        val DYNAMIC_FEED = EndpointId("dynamic.feed")

        val PLAYER_SUBTITLE = EndpointId("player.subtitle")

        val ARCHIVE_LIKE = EndpointId("archive.like")
        val ARCHIVE_RELATION = EndpointId("archive.relation")
        val CREATOR_RELATION = EndpointId("creator.relation")
        val CREATOR_RELATION_MODIFY = EndpointId("creator.relation.modify")
        val COIN_ADD = EndpointId("coin.add")
        /**
         * This key sits under relation, not creator, unlike the other relationship constants
         * around it.
         */
        val FOLLOWINGS = EndpointId("relation.followings")
        val SPACE_ARC_SEARCH = EndpointId("space.arc_search")
        val CREATOR_CARD = EndpointId("creator.card")
        val CREATOR_RELATION_STAT = EndpointId("creator.relation_stat")
        val CREATOR_COLLECTIONS = EndpointId("creator.collections")
        val CREATOR_SEASON_ARCHIVES = EndpointId("creator.season_archives")
        val CREATOR_SERIES_ARCHIVES = EndpointId("creator.series_archives")
        val COMMENT_MAIN = EndpointId("comment.main")
        val COMMENT_REPLIES = EndpointId("comment.replies")
    }
}
