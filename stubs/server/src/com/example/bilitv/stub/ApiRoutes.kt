// Stand-in for the site's API hosts (api, passport, s.search and www): the endpoints the app calls,
// each answered from StubState and the request as the site would: paging and cursors, search,
// suggestions, comment sorting, the QR login with its cookies, login (-101) and csrf (-111)
// checks, WBI-signed endpoints, and the writes (like, coin, favourite, watch later, follow) that
// later reads show. The DANMAKU_SEGMENT reply is the DmSegMobileReply protobuf.
package com.example.bilitv.stub

import com.google.protobuf.CodedOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import kotlin.math.min

class ApiRoutes(private val server: StubServer) {
    private val state = server.state
    private val seed = state.seed
    private val random = SecureRandom()

    fun route(c: Call): MockResponse = when (c.host) {
        "passport.bilibili.com" -> when (c.path) {
            "/x/passport-login/web/qrcode/generate" -> qrGenerate()
            "/x/passport-login/web/qrcode/poll" -> qrPoll(c)
            else -> notFound()
        }
        "s.search.bilibili.com" -> if (c.path == "/main/suggest") suggest(c) else notFound()
        "www.bilibili.com" -> if (c.path == "/") home(c) else notFound()
        "api.bilibili.com" -> api(c)
        else -> notFound()
    }

    private fun api(c: Call): MockResponse {
        if (c.path in WBI_PATHS) server.checkWbi(c)
        if (c.path in POST_PATHS && c.method != "POST") throw ApiError(-405, "请求方法错误")
        return when (c.path) {
            "/x/web-interface/nav" -> nav(c)
            "/x/frontend/finger/spi" -> json(obj("code" to 0, "message" to "ok", "data" to obj("b_3" to buvid(), "b_4" to buvid())))
            "/bapis/bilibili.api.ticket.v1.Ticket/GenWebTicket" -> ok(obj(
                "ticket" to hex(64), "created_at" to now(), "ttl" to 259200, "context" to obj(),
                "nav" to obj("img" to wbiUrl(seed.wbiImgKey), "sub" to wbiUrl(seed.wbiSubKey)),
            ))
            "/x/internal/gaia-gateway/ExClimbWuzhi" -> ok(obj())
            "/x/web-interface/wbi/index/top/feed/rcmd" -> recommend(c)
            "/x/web-interface/popular" -> popular(c)
            "/x/web-interface/region/feed/rcmd" -> channelFeed(c)
            "/x/web-interface/ranking/v2" -> ranking(c)
            "/pgc/season/rank/web/list" -> pgcRank(c)
            "/pgc/page/web/feed", "/pgc/page/web/v3/feed" -> pgcFeed(c)
            "/pgc/season/index/condition" -> pgcCondition(c)
            "/pgc/season/index/result" -> pgcIndex(c)
            "/x/web-interface/view" -> ok(view(videoParam(c), server.sessionOf(c)))
            "/x/web-interface/archive/related" -> related(c)
            "/x/player/wbi/playurl" -> ugcPlayUrl(c)
            "/pgc/view/web/season" -> pgcSeason(c)
            "/pgc/player/web/playurl" -> pgcPlayUrl(c)
            "/x/v1/medialist/info" -> collectionInfo(c)
            "/x/v2/medialist/resource/list" -> collectionPage(c)
            "/x/player/wbi/v2" -> playerSubtitles(c)
            "/x/v2/dm/web/seg.so" -> danmakuSegment(c)
            "/x/web-interface/archive/relation" -> archiveRelation(c)
            "/x/web-interface/archive/like" -> like(c)
            "/x/web-interface/coin/add" -> coin(c)
            "/x/v2/history/toview" -> watchLater(c)
            "/x/v2/history/toview/add" -> watchLaterAdd(c)
            "/x/v2/history/toview/del" -> watchLaterDel(c)
            "/x/v3/fav/folder/created/list-all" -> favFolders(c)
            "/x/v3/fav/resource/list" -> favResources(c)
            "/x/v3/fav/resource/deal" -> favDeal(c)
            "/x/web-interface/history/cursor" -> history(c)
            "/x/space/bangumi/follow/list" -> bangumiFollow(c)
            "/x/space/like/video" -> likedVideos(c)
            "/x/relation" -> relation(c)
            "/x/relation/modify" -> relationModify(c)
            "/x/relation/stat" -> relationStat(c)
            "/x/web-interface/card" -> card(c)
            "/x/space/wbi/arc/search" -> spaceVideos(c)
            "/x/polymer/web-space/seasons_series_list" -> collections(c)
            "/x/polymer/web-space/seasons_archives_list" -> seasonArchives(c)
            "/x/series/archives" -> seriesArchives(c)
            "/x/relation/followings" -> followings(c)
            "/x/polymer/web-dynamic/v1/feed/all" -> dynamicFeed(c)
            "/x/v2/reply/wbi/main" -> comments(c)
            "/x/v2/reply/reply" -> replies(c)
            "/x/web-interface/wbi/search/type" -> search(c)
            "/x/web-interface/search/square" -> hotSearches(c)
            else -> notFound()
        }
    }

    // ---- shapes shared by many replies ----

    private fun now() = System.currentTimeMillis() / 1000
    private fun hex(n: Int) = (1..n).joinToString("") { "0123456789abcdef"[random.nextInt(16)].toString() }
    private fun buvid() = "${hex(8)}-${hex(4)}-${hex(4)}-${hex(4)}-${hex(12)}".uppercase() + "infoc"
    private fun wbiUrl(key: String) = "https://i0.hdslb.com/bfs/wbi/$key.png"
    private fun face(mid: Long) = "https://i1.hdslb.com/bfs/face/$mid.jpg"
    private fun pic(v: Video) = "https://i0.hdslb.com/bfs/archive/${v.bvid}.jpg"
    private fun pgcCover(s: Pgc) = "https://i0.hdslb.com/bfs/bangumi/image/ss${s.seasonId}.jpg"
    private fun name(mid: Long) = state.user(mid)?.name.orEmpty()
    private fun owner(mid: Long) = obj("mid" to mid, "name" to name(mid), "face" to face(mid))
    private fun duration(seconds: Long) = "%d:%02d".format(seconds / 60, seconds % 60)

    /**
     * In this stub "share" is always 0, while the site reports each video's own share count; the
     * other counts come from the seeded video and move with this stub's like, coin and favourite
     * writes.
     */
    private fun stat(v: Video) = obj(
        "aid" to v.aid, "view" to v.view, "danmaku" to v.danmaku, "reply" to v.reply, "favorite" to v.favorite,
        "coin" to v.coin, "share" to 0, "like" to v.like,
    )

    /**
     * Every page here gets a fixed 1920 by 1080 dimension with no rotation, whereas the site gives
     * each upload's own size.
     */
    private fun page(p: Page, index: Int) = obj(
        "cid" to p.cid, "page" to index + 1, "from" to "vupload", "part" to p.part, "duration" to p.duration,
        "dimension" to obj("width" to 1920, "height" to 1080, "rotate" to 0),
    )

    /** The archive card most list endpoints share. */
    private fun arc(v: Video) = mutableMapOf<String, Any?>(
        "aid" to v.aid, "bvid" to v.bvid, "cid" to v.pages.first().cid, "videos" to v.pages.size, "tid" to v.tid,
        "tname" to v.tname, "copyright" to 1, "pic" to pic(v), "title" to v.title, "pubdate" to v.pubdate,
        "ctime" to v.pubdate, "desc" to v.desc, "duration" to v.duration, "owner" to owner(v.mid), "stat" to stat(v),
    )

    private fun <T> slice(items: List<T>, page: Int, size: Int): List<T> {
        val from = ((page.coerceAtLeast(1) - 1).toLong() * size).coerceAtMost(items.size.toLong()).toInt()
        return items.subList(from, min(items.size, from + size))
    }

    private fun videoParam(c: Call): Video {
        val v = c.param("bvid")?.let(state::video) ?: c.long("aid")?.let(state::video)
        return v ?: throw ApiError(-404, "啥都木有")
    }

    // ---- account and login ----

    private fun nav(c: Call): MockResponse {
        val wbi = obj("img_url" to wbiUrl(seed.wbiImgKey), "sub_url" to wbiUrl(seed.wbiSubKey))
        val session = server.sessionOf(c)
            ?: return json(obj("code" to -101, "message" to "账号未登录", "ttl" to 1, "data" to obj("isLogin" to false, "wbi_img" to wbi)))
        // In this stub level_info and vipStatus are fixed for every account (level 5, no
        // membership), unlike the site, which reports the logged-in account's own level and
        // membership. Money, by contrast, is the seed's one shared coin count, so the coin writes
        // below lower it.
        return ok(obj(
            "isLogin" to true, "mid" to session.mid, "uname" to name(session.mid), "face" to face(session.mid),
            "money" to seed.coins, "level_info" to obj("current_level" to 5), "vipStatus" to 0, "wbi_img" to wbi,
        ))
    }

    private fun qrGenerate(): MockResponse {
        val key = hex(32)
        state.qrKeys[key] = QrKey(key, System.currentTimeMillis())
        return ok(obj("url" to "https://account.bilibili.com/h5/account-pc/login/confirm?qrcode_key=$key", "qrcode_key" to key))
    }

    private fun qrPoll(c: Call): MockResponse {
        val key = state.qrKeys[c.query("qrcode_key")]
        fun status(code: Int, message: String, url: String = "") = ok(obj(
            "url" to url, "refresh_token" to "", "timestamp" to System.currentTimeMillis(), "code" to code, "message" to message,
        ))
        return when {
            key == null || key.used || System.currentTimeMillis() - key.createdAt > QR_LIFETIME_MS -> status(86038, "二维码已失效")
            !key.scanned -> status(86101, "未扫码")
            !key.confirmed || !key.reportedScanned -> {
                key.reportedScanned = true
                status(86090, "二维码已扫码未确认")
            }
            else -> {
                key.used = true
                val expires = now() + COOKIE_MAX_AGE
                val session = Session(seed.account, "${hex(8)}%2C$expires%2C${hex(5)}*b1", hex(32))
                state.sessions[session.sessData] = session
                val response = status(0, "", "https://www.bilibili.com/?DedeUserID=${session.mid}")
                listOf(
                    "SESSDATA" to session.sessData, "bili_jct" to session.csrf, "DedeUserID" to session.mid.toString(),
                    "DedeUserID__ckMd5" to hex(16), "sid" to hex(8),
                ).forEach { (name, value) ->
                    val httpOnly = if (name == "SESSDATA") "; HttpOnly; Secure" else ""
                    response.addHeader("Set-Cookie", "$name=$value; Path=/; Domain=.bilibili.com; Max-Age=$COOKIE_MAX_AGE$httpOnly")
                }
                response
            }
        }
    }

    private fun home(c: Call): MockResponse {
        val response = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<!DOCTYPE html><html><body></body></html>")
        if (c.cookies["buvid3"] == null) {
            response.addHeader("Set-Cookie", "buvid3=${buvid()}; Path=/; Domain=.bilibili.com; Max-Age=31536000")
            response.addHeader("Set-Cookie", "b_nut=${now()}; Path=/; Domain=.bilibili.com; Max-Age=31536000")
        }
        return response
    }

    // ---- home and categories ----

    private fun recommend(c: Call): MockResponse {
        val viewer = server.sessionOf(c)?.let { state.user(it.mid) }
        val all = seed.videos.sortedByDescending { it.pubdate }
        val size = c.int("ps", 12).coerceIn(1, 30).coerceAtMost(all.size)
        // fresh_idx counts the refreshes after the first feed (none): each one gives the next batch.
        val start = (c.int("fresh_idx", 0).coerceAtLeast(0) * size) % all.size
        // Here the feed cycles through all seeded videos, newest first, starting at fresh_idx
        // times size modulo the list's length. For example, 12 videos with ps 5 and fresh_idx 3
        // give start 15 % 12 = 3, so videos 3 to 7 come back. The site instead picks its feed for
        // each viewer.
        val items = (0 until size).map { all[(start + it) % all.size] }.map { v ->
            arc(v) + mapOf(
                "id" to v.aid, "goto" to "av", "uri" to "https://www.bilibili.com/video/${v.bvid}",
                "is_followed" to (viewer?.following?.contains(v.mid) == true),
            )
        }
        return ok(obj("item" to items, "mid" to (viewer?.mid ?: 0)))
    }

    private fun popular(c: Call): MockResponse {
        val all = seed.videos.sortedByDescending { it.view }
        val pn = c.int("pn", 1)
        val ps = c.int("ps", 20).coerceIn(1, 50)
        val list = slice(all, pn, ps).map { arc(it) + mapOf("rcmd_reason" to obj("content" to "${it.view / 10000}万播放")) }
        return ok(obj("list" to list, "no_more" to (pn.toLong() * ps >= all.size)))
    }

    private fun channelFeed(c: Call): MockResponse {
        val region = c.int("from_region", 0).let { seed.channels[it.toString()] ?: it }
        val zone = seed.videos.filter { it.rid == region || it.tid == region }.sortedByDescending { it.pubdate }
        val archives = slice(zone, c.int("display_id", 1), c.int("request_cnt", 15).coerceIn(1, 30))
        if (archives.isEmpty()) throw ApiError(62013, "没有更多了")
        return ok(obj("archives" to archives.map { v ->
            obj(
                "aid" to v.aid, "bvid" to v.bvid, "cid" to v.pages.first().cid, "goto" to "av", "title" to v.title,
                "cover" to pic(v), "duration" to v.duration, "pubdate" to v.pubdate, "author" to owner(v.mid),
                "stat" to obj("view" to v.view, "like" to v.like, "danmaku" to v.danmaku),
            )
        }))
    }

    private fun ranking(c: Call): MockResponse {
        val rid = c.int("rid", 0)
        val list = seed.videos.filter { rid == 0 || it.rid == rid || it.tid == rid }
            .sortedByDescending { score(it) }.take(100)
            .map { arc(it) + mapOf("score" to score(it)) }
        return ok(obj("note" to "根据稿件内容质量、近期的数据综合展示，数值会有日常的浮动", "list" to list))
    }

    private fun score(v: Video) = v.view + v.like * 5 + v.coin * 10 + v.favorite * 10

    // ---- PGC ----

    private fun indexShow(s: Pgc) =
        if (s.finished) "全${s.episodes.size}话" else "更新至第${s.episodes.size}话"

    private fun wan(n: Long) = if (n >= 10000) "%.1f万".format(n / 10000.0) else n.toString()

    private fun pgcRank(c: Call): MockResponse {
        val type = c.int("season_type", 1)
        val byHeat = c.param("day") != null
        // In this stub the "danmaku" count is always 0 and the badge always empty, while the site
        // fills both for each season.
        val list = seed.pgc.filter { it.type == type }
            .sortedByDescending { if (byHeat) it.follows else it.views }
            .mapIndexed { i, s ->
                obj(
                    "season_id" to s.seasonId, "title" to s.title, "cover" to pgcCover(s), "badge" to "", "rank" to i + 1,
                    "rating" to "${s.score}分", "stat" to obj("view" to s.views, "follow" to s.follows, "danmaku" to 0),
                    "new_ep" to obj("index_show" to indexShow(s), "cover" to pgcCover(s)),
                    "url" to "https://www.bilibili.com/bangumi/play/ss${s.seasonId}",
                )
            }
        return ok(obj("list" to list, "note" to "", "season_type" to type))
    }

    private fun pgcFeed(c: Call): MockResponse {
        val type = FEED_NAMES[c.param("name")] ?: throw ApiError(-400, "请求错误")
        val all = seed.pgc.filter { it.type == type }.sortedByDescending { it.follows }
        val from = c.long("coursor")?.toInt()?.coerceIn(0, all.size) ?: 0
        val page = all.subList(from, min(all.size, from + PGC_FEED_SIZE))
        val next = from + page.size
        val more = next < all.size
        val isV3Path = c.path.contains("/v3/")
        return ok(obj(
            "items" to page.map { s ->
                obj(
                    "season_id" to s.seasonId, "episode_id" to s.episodes.first().id, "season_type" to s.type,
                    "rank_id" to 0, "card_style" to "v_card", "title" to s.title, "sub_title" to indexShow(s),
                    "cover" to pgcCover(s), "stat" to obj("view" to s.views, "follow" to s.follows),
                )
            },
            "has_next" to (if (isV3Path) (if (more) 1 else 0) else more),
            "coursor" to next,
        ))
    }

    private fun pgcCondition(c: Call): MockResponse {
        val seasons = seed.pgc.filter { it.type == c.int("season_type", 1) }
        fun values(pairs: List<Pair<String, String>>) =
            (listOf("-1" to "全部") + pairs).map { (k, n) -> obj("keyword" to k, "name" to n) }
        val filter = listOf(
            obj("field" to "area", "name" to "地区", "values" to values(seasons.map { it.area }.distinct().map { it to seed.pgcAreas[it].orEmpty() })),
            obj("field" to "style_id", "name" to "风格", "values" to values(seasons.flatMap { it.styles }.distinct().map { it to seed.pgcStyles[it].orEmpty() })),
            obj("field" to "is_finish", "name" to "状态", "values" to values(listOf("1" to "完结", "0" to "连载"))),
        )
        val order = PGC_ORDERS.map { (field, name) -> obj("field" to field, "name" to name, "sort" to "0,1") }
        return ok(obj("filter" to filter, "order" to order))
    }

    private fun pgcIndex(c: Call): MockResponse {
        val type = c.int("season_type", c.int("st", 1))
        val matches = seed.pgc.filter { s ->
            s.type == type &&
                c.param("area").let { it == null || it == "-1" || it == s.area } &&
                c.param("style_id").let { it == null || it == "-1" || it in s.styles } &&
                c.param("is_finish").let { it == null || it == "-1" || it == (if (s.finished) "1" else "0") }
        }
        val key: (Pgc) -> Double = when (c.int("order", 3)) {
            0 -> { s -> s.episodes.maxOf { it.pubTime }.toDouble() }
            2 -> { s -> s.views.toDouble() }
            4 -> { s -> s.score }
            5 -> { s -> s.pubTime.toDouble() }
            else -> { s -> s.follows.toDouble() }
        }
        val sorted = matches.sortedBy(key).let { if (c.int("sort", 0) == 0) it.reversed() else it }
        val page = c.int("page", 1).coerceAtLeast(1)
        val size = c.int("pagesize", 20).coerceIn(1, 50)
        val list = slice(sorted, page, size).map { s ->
            obj(
                "season_id" to s.seasonId, "media_id" to s.mediaId, "season_type" to s.type, "title" to s.title,
                "cover" to pgcCover(s), "index_show" to indexShow(s), "is_finish" to (if (s.finished) 1 else 0),
                "badge" to (if (s.loginOnly) "会员" else ""), "order" to "${wan(s.follows)}追番", "score" to "${s.score}",
                "first_ep" to obj("ep_id" to s.episodes.first().id, "cover" to pgcCover(s)),
                "link" to "https://www.bilibili.com/bangumi/media/md${s.mediaId}",
            )
        }
        return ok(obj("has_next" to (if (page.toLong() * size < sorted.size) 1 else 0), "list" to list, "num" to page, "size" to size, "total" to sorted.size))
    }

    private fun pgcSeason(c: Call): MockResponse {
        val s = c.long("season_id")?.let(state::pgc) ?: c.long("ep_id")?.let(state::pgcOfEpisode)
            ?: throw ApiError(-404, "啥都木有")
        val last = s.episodes.last()
        val following = server.sessionOf(c) != null && state.bangumiFollow.any { it.seasonId == s.seasonId }
        return json(obj("code" to 0, "message" to "success", "result" to obj(
            "season_id" to s.seasonId, "media_id" to s.mediaId, "season_title" to s.title, "title" to s.title,
            "type" to s.type, "cover" to pgcCover(s), "evaluate" to s.evaluate,
            "areas" to listOf(obj("id" to s.area.toInt(), "name" to seed.pgcAreas[s.area].orEmpty())),
            "styles" to s.styles.map { seed.pgcStyles[it].orEmpty() },
            "publish" to obj("pub_time" to s.pubTime, "pub_time_show" to "${java.time.Instant.ofEpochSecond(s.pubTime).toString().take(10)}开播", "is_finish" to (if (s.finished) 1 else 0), "is_started" to 1),
            "rating" to obj("score" to s.score, "count" to s.scoreCount),
            "new_ep" to obj("id" to last.id, "title" to last.index, "is_new" to (if (s.finished) 0 else 1), "desc" to (if (s.finished) "已完结, ${indexShow(s)}" else "连载中, ${indexShow(s)}")),
            "actors" to s.actors, "staff" to s.staff,
            "stat" to obj("views" to s.views, "favorites" to s.follows),
            "user_status" to obj("follow" to (if (following) 1 else 0)),
            "episodes" to s.episodes.map { e ->
                obj(
                    "id" to e.id, "ep_id" to e.id, "aid" to e.aid, "bvid" to e.bvid, "cid" to e.cid, "index" to e.index,
                    "index_show" to "第${e.index}话", "title" to e.title, "long_title" to e.title,
                    "cover" to "https://i0.hdslb.com/bfs/bangumi/image/ep${e.id}.jpg", "duration" to e.duration * 1000,
                    "pub_time" to e.pubTime, "badge" to (if (s.loginOnly) "会员" else ""), "status" to 2,
                    "link" to "https://www.bilibili.com/bangumi/play/ep${e.id}",
                )
            },
        )))
    }

    // ---- video detail and playback ----

    private fun view(v: Video, session: Session?): Map<String, Any?> {
        val season = seed.seasons.firstOrNull { v.aid in it.aids }
        return arc(v) + mapOf(
            "pages" to v.pages.mapIndexed { i, p -> page(p, i) },
            "rights" to obj("is_cooperation" to 0),
            "ugc_season" to season?.let(::ugcSeason),
            "req_user" to session?.let { obj("attention" to (state.user(it.mid)?.following?.contains(v.mid) == true)) },
        )
    }

    private fun ugcSeason(s: UgcSeason) = obj(
        "id" to s.id, "title" to s.title, "cover" to state.video(s.aids.first())?.let(::pic), "mid" to s.mid,
        "intro" to s.intro, "ep_count" to s.aids.size, "season_type" to 1,
        "sections" to listOf(obj(
            "season_id" to s.id, "id" to s.id * 10, "title" to "正片", "type" to 1,
            "episodes" to s.aids.mapNotNull(state::video).mapIndexed { i, v ->
                obj(
                    "season_id" to s.id, "section_id" to s.id * 10, "id" to s.id * 1000 + i + 1, "aid" to v.aid,
                    "cid" to v.pages.first().cid, "bvid" to v.bvid, "title" to v.title,
                    "arc" to obj(
                        "aid" to v.aid, "pic" to pic(v), "title" to v.title, "pubdate" to v.pubdate, "duration" to v.duration,
                        "author" to owner(v.mid), "stat" to stat(v),
                    ),
                    "page" to page(v.pages.first(), 0), "pages" to v.pages.mapIndexed { pi, p -> page(p, pi) },
                )
            },
        )),
    )

    private fun related(c: Call): MockResponse {
        val v = videoParam(c)
        val list = seed.videos.filter { it.aid != v.aid }
            .map { it to (it.tags.count { tag -> tag in v.tags } * 10 + (if (it.tid == v.tid) 5 else 0) + (if (it.mid == v.mid) 3 else 0)) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Video, Int>> { it.second }.thenByDescending { it.first.view })
            .take(20).map { arc(it.first) }
        return ok(list)
    }

    private fun ugcPlayUrl(c: Call): MockResponse {
        val v = videoParam(c)
        val cid = c.long("cid")
        val p = v.pages.firstOrNull { it.cid == cid } ?: throw ApiError(-404, "啥都木有")
        return ok(playUrl(p.cid, p.duration, server.sessionOf(c) != null, c.int("qn", 32), if (v.dash) c.int("fnval", 1) else 1))
    }

    private fun pgcPlayUrl(c: Call): MockResponse {
        val epId = c.long("ep_id")
        val s = epId?.let(state::pgcOfEpisode) ?: throw ApiError(-404, "啥都木有")
        val e = s.episodes.first { it.id == epId }
        val loggedIn = server.sessionOf(c) != null
        val result = if (s.loginOnly && !loggedIn) {
            mapOf("code" to 0, "quality" to 0, "timelength" to 0, "accept_quality" to emptyList<Int>(),
                "accept_description" to emptyList<String>(), "support_formats" to emptyList<Any>(), "durl" to emptyList<Any>(),
                "is_preview" to 0, "message" to "需要登录")
        } else {
            playUrl(e.cid, e.duration, loggedIn, c.int("qn", 32), c.int("fnval", 1)) + mapOf("is_preview" to 0)
        }
        return json(obj("code" to 0, "message" to "success", "result" to result))
    }

    /** The play-URL reply: DASH tracks (fnval has 16) or one durl segment, on the stub's CDN hosts. */
    private fun playUrl(cid: Long, seconds: Long, loggedIn: Boolean, qn: Int, fnval: Int): Map<String, Any?> {
        val accepted = QUALITIES.filter { loggedIn || it.qn <= 64 }
        val quality = accepted.firstOrNull { it.qn <= qn } ?: accepted.last()
        val deadline = now() + 7200
        // The URLs here point at the stub's hosts and carry only a deadline two hours ahead plus
        // fixed os, platform and uipk values. The site's play URLs also carry a signature and
        // further parameters.
        fun urls(file: String) = listOf("upos-sz-mirrorcos", "upos-sz-mirrorali").map {
            "https://$it.bilivideo.com/upgcxcode/$cid/$file?deadline=$deadline&os=cosbv&platform=pc&uipk=5"
        }
        fun track(id: Int, file: String, mime: String, codecs: String, bandwidth: Int, w: Int, h: Int): Map<String, Any?> {
            val (base, backup) = urls(file).let { it.first() to it.drop(1) }
            return mapOf(
                "id" to id, "baseUrl" to base, "base_url" to base, "backupUrl" to backup, "backup_url" to backup,
                "bandwidth" to bandwidth, "mimeType" to mime, "mime_type" to mime, "codecs" to codecs, "codecid" to 7,
                "width" to w, "height" to h, "frameRate" to (if (w > 0) "30" else ""), "frame_rate" to (if (w > 0) "30" else ""),
                "sar" to "1:1", "startWithSap" to 1, "start_with_sap" to 1,
            )
        }
        val base = mutableMapOf<String, Any?>(
            "from" to "local", "result" to "suee", "message" to "", "quality" to quality.qn, "timelength" to seconds * 1000,
            "accept_format" to accepted.joinToString(",") { it.format }, "accept_description" to accepted.map { it.desc },
            "accept_quality" to accepted.map { it.qn }, "video_codecid" to 7, "seek_param" to "start", "seek_type" to "offset",
            "support_formats" to accepted.map {
                obj("quality" to it.qn, "format" to it.format, "new_description" to it.desc, "display_desc" to it.desc.takeWhile { ch -> ch != ' ' }, "superscript" to "", "codecs" to listOf(VIDEO_CODECS))
            },
        )
        if (fnval and 16 != 0) {
            base["format"] = quality.format
            base["dash"] = obj(
                "duration" to seconds, "minBufferTime" to 1.5, "min_buffer_time" to 1.5,
                "video" to accepted.map { track(it.qn, "$cid-1-${it.qn}.m4s", "video/mp4", VIDEO_CODECS, it.bandwidth, it.width, it.height) },
                "audio" to AUDIO_IDS.map { (id, bandwidth) -> track(id, "$cid-1-$id.m4s", "audio/mp4", "mp4a.40.2", bandwidth, 0, 0) },
                "dolby" to obj("type" to 0, "audio" to null), "flac" to null,
            )
        } else {
            val (url, backup) = urls("$cid-1-${quality.qn}.mp4").let { it.first() to it.drop(1) }
            base["format"] = "mp4"
            base["durl"] = listOf(obj(
                "order" to 1, "length" to seconds * 1000, "size" to server.media("durl.mp4").length(), "ahead" to "", "vhead" to "",
                "url" to url, "backup_url" to backup,
            ))
        }
        return base
    }

    private fun collectionInfo(c: Call): MockResponse {
        if (c.param("type") != "8") throw ApiError(-400, "请求错误")
        val s = seed.seasons.firstOrNull { it.id == c.long("biz_id") } ?: throw ApiError(-404, "啥都木有")
        val videos = s.aids.mapNotNull(state::video)
        return ok(obj(
            "id" to s.id, "mid" to s.mid, "title" to s.title, "cover" to videos.firstOrNull()?.let(::pic), "intro" to s.intro,
            "media_count" to videos.size, "type" to 8, "upper" to owner(s.mid),
            "cnt_info" to obj("play" to videos.sumOf { it.view }, "collect" to 0),
        ))
    }

    private fun collectionPage(c: Call): MockResponse {
        if (c.param("type") != "8") throw ApiError(-400, "请求错误")
        val s = seed.seasons.firstOrNull { it.id == c.long("biz_id") } ?: throw ApiError(-404, "啥都木有")
        val videos = s.aids.mapNotNull(state::video)
        val after = c.long("oid") ?: 0L
        val start = if (after == 0L) 0 else videos.indexOfFirst { it.aid == after } + 1
        if (after != 0L && start == 0) throw ApiError(-400, "请求错误")
        val page = videos.subList(start, min(videos.size, start + c.int("ps", 20).coerceIn(1, 50)))
        return ok(obj(
            "media_list" to page.mapIndexed { i, v ->
                obj(
                    "id" to v.aid, "type" to 2, "title" to v.title, "cover" to pic(v), "intro" to v.desc, "page" to 1,
                    "duration" to v.duration, "upper" to owner(v.mid),
                    "cnt_info" to obj("play" to v.view, "danmaku" to v.danmaku, "collect" to v.favorite),
                    "ctime" to v.pubdate, "pubtime" to v.pubdate, "bv_id" to v.bvid, "bvid" to v.bvid, "index" to start + i,
                    "pages" to v.pages.mapIndexed { pi, p -> obj("id" to p.cid, "title" to p.part, "duration" to p.duration, "page" to pi + 1, "from" to "vupload") },
                )
            },
            "has_more" to (start + page.size < videos.size), "total_count" to videos.size,
        ))
    }

    private fun playerSubtitles(c: Call): MockResponse {
        val v = videoParam(c)
        val cid = c.long("cid")
        val pgcEpisode = seed.pgc.flatMap { it.episodes }.firstOrNull { it.cid == cid && it.bvid == v.bvid }
        if (v.pages.none { it.cid == cid } && pgcEpisode == null) throw ApiError(-404, "啥都木有")
        val loggedIn = server.sessionOf(c) != null
        val subs = state.subtitlesOf(cid!!)
        val listed = subs.filter { !it.ai || loggedIn }.map { s ->
            val url = if (s.ai) "//aisubtitle.hdslb.com/bfs/ai_subtitle/prod/${s.id}?auth_key=${now() + 3600}-${hex(32)}-0-${hex(32)}"
            else "//i0.hdslb.com/bfs/subtitle/${s.id}.json"
            obj(
                "id" to s.id, "id_str" to s.id.toString(), "lan" to s.lan, "lan_doc" to s.doc, "is_lock" to false,
                "subtitle_url" to url, "type" to (if (s.ai) 1 else 0), "ai_type" to (if (s.ai) 1 else 0), "ai_status" to (if (s.ai) 2 else 0),
            )
        }
        return ok(obj(
            "aid" to v.aid, "bvid" to v.bvid, "cid" to cid, "login_mid" to (server.sessionOf(c)?.mid ?: 0),
            "need_login_subtitle" to (!loggedIn && subs.any { it.ai }),
            "subtitle" to obj("allow_submit" to false, "lan" to "", "lan_doc" to "", "subtitles" to listed),
        ))
    }

    /** DmSegMobileReply { repeated DanmakuElem elems = 1; } for the 6-minute segment asked for. */
    private fun danmakuSegment(c: Call): MockResponse {
        if (c.param("type") != "1") throw ApiError(-400, "请求错误")
        val cid = c.long("oid") ?: throw ApiError(-400, "请求错误")
        val segment = c.int("segment_index", 1)
        val out = ByteArrayOutputStream()
        val reply = CodedOutputStream.newInstance(out)
        state.danmakuOf(cid).withIndex()
            .filter { (_, d) -> d.t / SEGMENT_MS + 1 == segment }
            .forEach { (i, d) ->
                val elem = ByteArrayOutputStream()
                // In each element here, field 6 is random hex drawn anew on every fetch and field
                // 8 is the time of the request. Refetching a segment therefore gives the same
                // danmaku different values, while the site keeps each one's sender hash and send
                // time. The font size is fixed at 25 for all of them.
                CodedOutputStream.newInstance(elem).apply {
                    writeInt64(1, cid * 1000 + i)
                    writeInt32(2, d.t)
                    writeInt32(3, d.mode)
                    writeInt32(4, 25)
                    writeUInt32(5, d.color)
                    writeString(6, hex(8))
                    writeString(7, d.text)
                    writeInt64(8, now())
                    writeInt32(9, 5)
                    writeString(12, (cid * 1000 + i).toString())
                    flush()
                }
                reply.writeByteArray(1, elem.toByteArray())
            }
        reply.flush()
        return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(out.toByteArray()))
    }

    // ---- interaction (login) ----

    private fun liked(mid: Long) = state.user(mid)!!.likes

    private fun archiveRelation(c: Call): MockResponse {
        val session = server.requireLogin(c)
        val v = videoParam(c)
        return ok(obj(
            "attention" to (state.user(session.mid)?.following?.contains(v.mid) == true),
            "favorite" to seed.folders.any { f -> f.mid == session.mid && f.items.any { it.aid == v.aid } },
            "season_fav" to false, "like" to (v.aid in liked(session.mid)), "dislike" to false,
            "coin" to (state.coinsGiven[v.aid] ?: 0),
        ))
    }

    private fun like(c: Call): MockResponse {
        val session = server.requireCsrf(c)
        val v = videoParam(c)
        val likes = liked(session.mid)
        when (c.param("like")) {
            "1" -> {
                if (v.aid in likes) throw ApiError(65006, "已赞过")
                likes.add(0, v.aid)
                v.like++
            }
            "2" -> {
                if (!likes.remove(v.aid)) throw ApiError(65004, "取消点赞失败")
                v.like--
            }
            else -> throw ApiError(-400, "请求错误")
        }
        return ok(null)
    }

    private fun coin(c: Call): MockResponse {
        val session = server.requireCsrf(c)
        val v = videoParam(c)
        val multiply = c.param("multiply")?.toIntOrNull() ?: 1
        val given = state.coinsGiven[v.aid] ?: 0
        when {
            v.mid == session.mid -> throw ApiError(34002, "不能给自己投币哦")
            multiply !in 1..2 -> throw ApiError(34003, "非法的投币数量")
            given + multiply > 2 -> throw ApiError(34005, "超过投币上限啦~")
            seed.coins < multiply -> throw ApiError(-104, "硬币不足")
        }
        seed.coins -= multiply
        state.coinsGiven[v.aid] = given + multiply
        v.coin += multiply
        val likes = liked(session.mid)
        if (c.param("select_like") == "1" && v.aid !in likes) {
            likes.add(0, v.aid)
            v.like++
        }
        return ok(obj("like" to (v.aid in likes)))
    }

    private fun watchLater(c: Call): MockResponse {
        server.requireLogin(c)
        // In this stub progress is always 0, whereas the site reports how far the viewer has
        // watched each saved video.
        val list = seed.watchLater.sortedByDescending { it.at }.mapNotNull { s ->
            state.video(s.aid)?.let { arc(it) + mapOf("add_at" to s.at, "progress" to 0, "pages" to it.pages.mapIndexed { i, p -> page(p, i) }) }
        }
        return ok(obj("count" to list.size, "list" to list))
    }

    private fun watchLaterAdd(c: Call): MockResponse {
        server.requireCsrf(c)
        val v = c.param("bvid")?.let(state::video) ?: c.long("aid")?.let(state::video) ?: throw ApiError(90003, "稿件已经被删除")
        seed.watchLater.removeAll { it.aid == v.aid }
        if (seed.watchLater.size >= WATCH_LATER_LIMIT) throw ApiError(90001, "稍后再看列表已满")
        seed.watchLater.add(Stamp(v.aid, now()))
        return ok(null)
    }

    private fun watchLaterDel(c: Call): MockResponse {
        server.requireCsrf(c)
        val aid = c.long("aid")
        if (aid != null) seed.watchLater.removeAll { it.aid == aid }
        return ok(null)
    }

    private fun folders(mid: Long) = seed.folders.filter { it.mid == mid }

    private fun favFolders(c: Call): MockResponse {
        server.requireLogin(c)
        val upMid = c.long("up_mid") ?: throw ApiError(-400, "请求错误")
        val rid = c.long("rid")
        val list = folders(upMid).map { f ->
            obj(
                "id" to f.id, "fid" to f.id / 100, "mid" to f.mid, "attr" to 0, "title" to f.title, "media_count" to f.items.size,
                "fav_state" to (if (rid != null && f.items.any { it.aid == rid }) 1 else 0),
            )
        }
        return ok(obj("count" to list.size, "list" to list.ifEmpty { null }, "season" to null))
    }

    private fun favResources(c: Call): MockResponse {
        server.requireLogin(c)
        val f = seed.folders.firstOrNull { it.id == c.long("media_id") } ?: throw ApiError(-400, "请求错误")
        val items = f.items.sortedByDescending { it.at }
        val pn = c.int("pn", 1)
        val ps = c.int("ps", 20).coerceIn(1, 50)
        val medias = slice(items, pn, ps).mapNotNull { s ->
            state.video(s.aid)?.let { v ->
                obj(
                    "id" to v.aid, "type" to 2, "title" to v.title, "cover" to pic(v), "intro" to v.desc, "page" to v.pages.size,
                    "duration" to v.duration, "upper" to owner(v.mid), "attr" to 0,
                    "cnt_info" to obj("collect" to v.favorite, "play" to v.view, "danmaku" to v.danmaku),
                    "ctime" to v.pubdate, "pubtime" to v.pubdate, "fav_time" to s.at, "bv_id" to v.bvid, "bvid" to v.bvid,
                )
            }
        }
        return ok(obj(
            "info" to obj("id" to f.id, "fid" to f.id / 100, "mid" to f.mid, "title" to f.title, "upper" to owner(f.mid), "media_count" to f.items.size),
            "medias" to medias, "has_more" to (pn.toLong() * ps < items.size),
        ))
    }

    private fun favDeal(c: Call): MockResponse {
        val session = server.requireCsrf(c)
        val aid = c.long("rid") ?: throw ApiError(-400, "请求错误")
        val v = state.video(aid) ?: throw ApiError(-404, "啥都木有")
        fun ids(name: String) = c.param(name).orEmpty().split(',').filter { it.isNotBlank() }.map {
            val id = it.trim().toLongOrNull()
            folders(session.mid).firstOrNull { f -> f.id == id } ?: throw ApiError(11010, "您访问的内容不存在")
        }
        val add = ids("add_media_ids")
        val del = ids("del_media_ids")
        val before = folders(session.mid).any { f -> f.items.any { it.aid == aid } }
        del.forEach { f -> f.items.removeAll { it.aid == aid } }
        add.filter { f -> f.items.none { it.aid == aid } }.forEach { it.items.add(Stamp(aid, now())) }
        val after = folders(session.mid).any { f -> f.items.any { it.aid == aid } }
        if (before != after) v.favorite += if (after) 1 else -1
        return ok(obj("prompt" to false, "ga_data" to null, "toast_msg" to ""))
    }

    private fun history(c: Call): MockResponse {
        server.requireLogin(c)
        val rows = seed.history.sortedByDescending { it.at }
        fun key(h: History) = Triple(if (h.ep > 0) h.ep else h.aid, h.at, if (h.ep > 0) "pgc" else "archive")
        val max = c.long("max") ?: 0L
        val viewAt = c.long("view_at") ?: 0L
        val start = if (viewAt == 0L) 0 else rows.indexOfFirst { key(it) == Triple(max, viewAt, c.param("business").orEmpty()) }
            .let { if (it >= 0) it + 1 else rows.indexOfFirst { h -> h.at < viewAt }.let { i -> if (i < 0) rows.size else i } }
        val page = rows.drop(start).take(c.int("ps", 20).coerceIn(1, 30))
        val list = page.mapNotNull { h ->
            if (h.ep > 0) {
                val s = state.pgcOfEpisode(h.ep) ?: return@mapNotNull null
                val e = s.episodes.first { it.id == h.ep }
                obj(
                    "title" to s.title, "long_title" to e.title, "cover" to pgcCover(s), "uri" to "https://www.bilibili.com/bangumi/play/ss${s.seasonId}",
                    "history" to obj("oid" to e.aid, "epid" to e.id, "bvid" to e.bvid, "page" to 1, "cid" to e.cid, "part" to e.title, "business" to "pgc", "dt" to 2),
                    "videos" to 1, "author_name" to "", "view_at" to h.at, "progress" to h.progress, "badge" to PGC_TYPES[s.type],
                    "show_title" to "第${e.index}话 ${e.title}", "duration" to e.duration, "total" to s.episodes.size,
                    "is_finish" to (if (s.finished) 1 else 0), "kid" to s.seasonId,
                )
            } else {
                val v = state.video(h.aid) ?: return@mapNotNull null
                val index = v.pages.indexOfFirst { it.cid == h.cid }.coerceAtLeast(0)
                obj(
                    "title" to v.title, "long_title" to v.pages[index].part, "cover" to pic(v), "uri" to "",
                    "history" to obj("oid" to v.aid, "epid" to 0, "bvid" to v.bvid, "page" to index + 1, "cid" to v.pages[index].cid, "part" to v.pages[index].part, "business" to "archive", "dt" to 2),
                    "videos" to v.pages.size, "author_name" to name(v.mid), "author_face" to face(v.mid), "author_mid" to v.mid,
                    "view_at" to h.at, "progress" to h.progress, "badge" to "", "duration" to v.pages[index].duration,
                    "kid" to v.aid, "tag_name" to v.tname,
                )
            }
        }
        val last = page.lastOrNull()?.let(::key)
        return ok(obj(
            "cursor" to obj("max" to (last?.first ?: 0), "view_at" to (last?.second ?: 0), "business" to (last?.third ?: ""), "ps" to page.size),
            "list" to list,
        ))
    }

    private fun bangumiFollow(c: Call): MockResponse {
        val session = server.requireLogin(c)
        // In this stub any vmid other than the logged-in account's is refused with 53013, whereas
        // the site lets others read a follow list that its owner has made public.
        if (c.long("vmid") != session.mid) throw ApiError(53013, "用户隐私设置未公开")
        val anime = c.int("type", 1) == 1
        val status = c.int("follow_status", 0)
        val items = state.bangumiFollow.filter { status == 0 || it.status == status }.mapNotNull { f ->
            state.pgc(f.seasonId)?.takeIf { (it.type == 1 || it.type == 4) == anime }?.let { it to f }
        }
        val pn = c.int("pn", 1)
        val ps = c.int("ps", 15).coerceIn(1, 30)
        return ok(obj(
            "list" to slice(items, pn, ps).map { (s, f) ->
                obj(
                    "season_id" to s.seasonId, "media_id" to s.mediaId, "season_type" to s.type, "season_type_name" to PGC_TYPES[s.type],
                    "title" to s.title, "cover" to pgcCover(s), "total_count" to s.episodes.size, "is_finish" to (if (s.finished) 1 else 0),
                    "is_started" to 1, "badge" to (if (s.loginOnly) "会员" else ""), "evaluate" to s.evaluate, "follow_status" to f.status,
                    "progress" to f.progress, "new_ep" to obj("id" to s.episodes.last().id, "index_show" to indexShow(s), "cover" to pgcCover(s)),
                    "url" to "https://www.bilibili.com/bangumi/play/ss${s.seasonId}",
                )
            },
            "pn" to pn, "ps" to ps, "total" to items.size,
        ))
    }

    private fun likedVideos(c: Call): MockResponse {
        val session = server.requireLogin(c)
        // As with the follow list above, this stub refuses liked videos for any vmid but the
        // viewer's own, while the site serves lists that their owner has made public.
        if (c.long("vmid") != session.mid) throw ApiError(53013, "用户隐私设置未公开")
        return ok(obj("list" to liked(session.mid).mapNotNull(state::video).map(::arc)))
    }

    // ---- creators ----

    private fun attribute(viewer: Long, mid: Long): Int {
        val follows = state.user(viewer)?.following?.contains(mid) == true
        val back = state.user(mid)?.following?.contains(viewer) == true
        return if (!follows) 0 else if (back) 6 else 2
    }

    private fun relation(c: Call): MockResponse {
        val session = server.requireLogin(c)
        val fid = c.long("fid") ?: throw ApiError(-400, "请求错误")
        return ok(obj("mid" to fid, "attribute" to attribute(session.mid, fid), "mtime" to 0, "tag" to null, "special" to 0))
    }

    private fun relationModify(c: Call): MockResponse {
        val session = server.requireCsrf(c)
        val fid = c.long("fid") ?: throw ApiError(-400, "请求错误")
        if (fid == session.mid) throw ApiError(22001, "不能关注自己")
        if (state.user(fid) == null) throw ApiError(22003, "用户不存在")
        val following = state.user(session.mid)!!.following
        when (c.param("act")) {
            "1" -> if (fid !in following) following.add(fid)
            "2" -> following.remove(fid)
            else -> throw ApiError(-400, "请求错误")
        }
        return ok(null)
    }

    private fun relationStat(c: Call): MockResponse {
        val u = c.long("vmid")?.let(state::user) ?: throw ApiError(-404, "啥都木有")
        // In this stub whisper and black are always 0, whereas the site counts the user's quiet
        // follows and blocked users.
        return ok(obj("mid" to u.mid, "following" to u.following.size, "whisper" to 0, "black" to 0, "follower" to state.followers(u.mid).size))
    }

    private fun card(c: Call): MockResponse {
        val u = c.long("mid")?.let(state::user) ?: throw ApiError(-404, "啥都木有")
        val viewer = server.sessionOf(c)?.mid
        val fans = state.followers(u.mid).size
        // Here sex is the same fixed value for every user, unlike the site's card, which shows
        // what each user chose.
        return ok(obj(
            "card" to obj("mid" to u.mid.toString(), "name" to u.name, "sex" to "保密", "face" to face(u.mid), "sign" to u.sign, "fans" to fans, "attention" to u.following.size),
            "following" to (viewer != null && attribute(viewer, u.mid) != 0), "archive_count" to seed.videos.count { it.mid == u.mid },
            "article_count" to 0, "follower" to fans, "like_num" to seed.videos.filter { it.mid == u.mid }.sumOf { it.like },
        ))
    }

    private fun spaceVideos(c: Call): MockResponse {
        val u = c.long("mid")?.let(state::user) ?: throw ApiError(-404, "啥都木有")
        val own = seed.videos.filter { it.mid == u.mid }
        val sorted = when (c.param("order")) {
            "click" -> own.sortedByDescending { it.view }
            "stow" -> own.sortedByDescending { it.favorite }
            else -> own.sortedByDescending { it.pubdate }
        }
        val pn = c.int("pn", 1)
        val ps = c.int("ps", 30).coerceIn(1, 50)
        val vlist = slice(sorted, pn, ps).map { v ->
            obj(
                "aid" to v.aid, "bvid" to v.bvid, "title" to v.title, "pic" to pic(v), "description" to v.desc, "author" to u.name,
                "mid" to u.mid, "created" to v.pubdate, "length" to duration(v.duration), "play" to v.view, "comment" to v.reply,
                "video_review" to v.danmaku, "typeid" to v.tid, "copyright" to "1", "is_union_video" to 0,
            )
        }
        val tlist = own.groupBy { it.tid }.mapValues { (tid, vs) -> obj("tid" to tid, "count" to vs.size, "name" to vs.first().tname) }
        return ok(obj("list" to obj("tlist" to tlist, "vlist" to vlist, "slist" to emptyList<Any>()), "page" to obj("pn" to pn, "ps" to ps, "count" to own.size)))
    }

    private fun archiveCard(v: Video) = obj(
        "aid" to v.aid, "bvid" to v.bvid, "ctime" to v.pubdate, "duration" to v.duration, "pic" to pic(v), "pubdate" to v.pubdate,
        "stat" to obj("view" to v.view), "state" to 0, "title" to v.title, "ugc_pay" to 0,
    )

    private fun seasonMeta(s: UgcSeason) = obj(
        "category" to 0, "cover" to state.video(s.aids.first())?.let(::pic), "description" to s.intro, "mid" to s.mid,
        "name" to s.title, "ptime" to s.aids.mapNotNull(state::video).maxOf { it.pubdate }, "season_id" to s.id, "total" to s.aids.size,
    )

    private fun seriesMeta(s: Series) = obj(
        "category" to 1, "cover" to state.video(s.aids.first())?.let(::pic), "creator" to "", "description" to s.description,
        "mid" to s.mid, "name" to s.name, "series_id" to s.id, "state" to 2, "total" to s.aids.size,
        "last_update_ts" to s.aids.mapNotNull(state::video).maxOf { it.pubdate },
    )

    private fun collections(c: Call): MockResponse {
        val mid = c.long("mid") ?: throw ApiError(-400, "请求错误")
        val all: List<Any> = seed.seasons.filter { it.mid == mid } + seed.series.filter { it.mid == mid }
        val pageNum = c.int("page_num", 1)
        val pageSize = c.int("page_size", 20).coerceIn(1, 20)
        val page = slice(all, pageNum, pageSize)
        fun preview(aids: List<Long>) = aids.mapNotNull(state::video).take(3).map(::archiveCard)
        return ok(obj("items_lists" to obj(
            "page" to obj("page_num" to pageNum, "page_size" to pageSize, "total" to all.size),
            "seasons_list" to page.filterIsInstance<UgcSeason>().map { obj("archives" to preview(it.aids), "meta" to seasonMeta(it), "recent_aids" to it.aids.take(3)) },
            "series_list" to page.filterIsInstance<Series>().map { obj("archives" to preview(it.aids), "meta" to seriesMeta(it), "recent_aids" to it.aids.take(3)) },
        )))
    }

    private fun seasonArchives(c: Call): MockResponse {
        val s = seed.seasons.firstOrNull { it.id == c.long("season_id") && it.mid == c.long("mid") } ?: throw ApiError(-404, "啥都木有")
        val ordered = s.aids.mapNotNull(state::video).let { if (c.param("sort_reverse") == "true") it.reversed() else it }
        val pageNum = c.int("page_num", 1)
        val pageSize = c.int("page_size", 30).coerceIn(1, 100)
        val page = slice(ordered, pageNum, pageSize)
        return ok(obj(
            "aids" to page.map { it.aid }, "archives" to page.map(::archiveCard), "meta" to seasonMeta(s),
            "page" to obj("page_num" to pageNum, "page_size" to pageSize, "total" to ordered.size),
        ))
    }

    private fun seriesArchives(c: Call): MockResponse {
        val s = seed.series.firstOrNull { it.id == c.long("series_id") && it.mid == c.long("mid") } ?: throw ApiError(-404, "啥都木有")
        val ordered = s.aids.mapNotNull(state::video).sortedBy { it.pubdate }.let { if (c.param("sort") == "asc") it else it.reversed() }
        val pn = c.int("pn", 1)
        val ps = c.int("ps", 20).coerceIn(1, 100)
        val page = slice(ordered, pn, ps)
        return ok(obj("aids" to page.map { it.aid }, "archives" to page.map(::archiveCard), "page" to obj("num" to pn, "size" to ps, "total" to ordered.size)))
    }

    private fun followings(c: Call): MockResponse {
        server.requireLogin(c)
        val u = c.long("vmid")?.let(state::user) ?: throw ApiError(-404, "啥都木有")
        val all = u.following.reversed().mapNotNull(state::user)
        val pn = c.int("pn", 1)
        val ps = c.int("ps", 50).coerceIn(1, 50)
        // In this stub every followed user gets official_verify type -1 with an empty desc, while
        // the site reports each account's own verification.
        val list = slice(all, pn, ps).map { f ->
            obj(
                "mid" to f.mid, "attribute" to attribute(u.mid, f.mid), "mtime" to 0, "tag" to null, "special" to 0, "uname" to f.name,
                "face" to face(f.mid), "sign" to f.sign, "official_verify" to obj("type" to -1, "desc" to ""),
            )
        }
        return ok(obj("list" to list, "re_version" to 0, "total" to all.size))
    }

    private fun dynamicId(v: Video) = (DYNAMIC_ID_BASE + v.aid).toString()

    private fun dynamicFeed(c: Call): MockResponse {
        val session = server.requireLogin(c)
        val following = state.user(session.mid)!!.following
        val all = seed.videos.filter { it.mid in following }.sortedByDescending { it.pubdate }
        val offset = c.param("offset").orEmpty()
        val start = if (offset.isEmpty()) 0 else all.indexOfFirst { dynamicId(it) == offset } + 1
        val page = all.drop(start).take(DYNAMIC_PAGE)
        val items = page.map { v ->
            obj(
                "id_str" to dynamicId(v), "type" to "DYNAMIC_TYPE_AV", "visible" to true,
                "basic" to obj("comment_id_str" to v.aid.toString(), "comment_type" to 1, "rid_str" to v.aid.toString()),
                "modules" to obj(
                    "module_author" to obj("mid" to v.mid, "name" to name(v.mid), "face" to face(v.mid), "pub_ts" to v.pubdate, "pub_action" to "投稿了视频", "type" to "AUTHOR_TYPE_NORMAL"),
                    "module_dynamic" to obj("major" to obj("type" to "MAJOR_TYPE_ARCHIVE", "archive" to obj(
                        "aid" to v.aid.toString(), "bvid" to v.bvid, "title" to v.title, "cover" to pic(v), "desc" to v.desc,
                        "duration_text" to duration(v.duration), "jump_url" to "//www.bilibili.com/video/${v.bvid}/", "type" to 1,
                        "stat" to obj("play" to wan(v.view), "danmaku" to wan(v.danmaku)),
                    ))),
                    "module_stat" to obj("comment" to obj("count" to v.reply), "like" to obj("count" to v.like)),
                ),
            )
        }
        // Here update_num is always 0, while the site counts the new items that have appeared
        // since update_baseline.
        return ok(obj(
            "items" to items, "offset" to (page.lastOrNull()?.let(::dynamicId) ?: ""), "has_more" to (start + page.size < all.size),
            "update_baseline" to (all.firstOrNull()?.let(::dynamicId) ?: ""), "update_num" to 0,
        ))
    }

    // ---- comments ----

    private fun member(mid: Long) = obj("mid" to mid.toString(), "uname" to name(mid), "sex" to "保密", "sign" to state.user(mid)?.sign.orEmpty(), "avatar" to face(mid), "level_info" to obj("current_level" to 4))

    private fun commentDto(aid: Long, rpid: Long, mid: Long, text: String, ctime: Long, like: Long, root: Long, parent: Long, replies: List<Reply>): Map<String, Any?> = mapOf(
        "rpid" to rpid, "rpid_str" to rpid.toString(), "oid" to aid, "oid_str" to aid.toString(), "type" to 1, "mid" to mid,
        "root" to root, "root_str" to root.toString(), "parent" to parent, "parent_str" to parent.toString(), "dialog" to parent,
        "count" to replies.size, "rcount" to replies.size, "ctime" to ctime, "like" to like, "member" to member(mid),
        "content" to obj("message" to text, "members" to emptyList<Any>()),
    )

    private fun rootDto(r: Comment): Map<String, Any?> = commentDto(r.aid, r.rpid, r.mid, r.text, r.ctime, r.like, 0, 0, r.replies) +
        mapOf("replies" to r.replies.sortedBy { it.ctime }.take(3).map { replyDto(r, it) })

    private fun replyDto(root: Comment, r: Reply) =
        commentDto(root.aid, r.rpid, r.mid, r.text, r.ctime, r.like, root.rpid, if (r.parent == 0L) root.rpid else r.parent, emptyList())

    private fun commentVideo(c: Call): Video {
        if (c.param("type") != "1") throw ApiError(-400, "请求错误")
        val v = c.long("oid")?.let(state::video) ?: throw ApiError(-404, "啥都木有")
        if (v.commentsClosed) throw ApiError(12002, "评论区已关闭")
        return v
    }

    private fun comments(c: Call): MockResponse {
        val v = commentVideo(c)
        val mode = c.int("mode", 3)
        val roots = seed.comments.filter { it.aid == v.aid }
        val top = roots.filter { it.top }
        val ordered = roots.filterNot { it.top }.let { list ->
            if (mode == 2) list.sortedByDescending { it.ctime } else list.sortedWith(compareByDescending<Comment> { it.like }.thenByDescending { it.ctime })
        }
        val offset = runCatching {
            Json.parseToJsonElement(c.param("pagination_str").orEmpty()).jsonObject["offset"]?.jsonPrimitive?.content
        }.getOrNull().orEmpty()
        val pn = Regex("\"pn\":(\\d+)").find(offset)?.groupValues?.get(1)?.toInt() ?: 1
        val page = slice(ordered, pn, COMMENT_PAGE)
        val end = pn.toLong() * COMMENT_PAGE >= ordered.size
        return ok(obj(
            "cursor" to obj(
                "is_begin" to (pn == 1), "prev" to pn - 1, "next" to pn + 1, "is_end" to end, "mode" to mode,
                "all_count" to roots.size + roots.sumOf { it.replies.size }, "support_mode" to listOf(2, 3),
                "pagination_reply" to obj("next_offset" to if (end) null else "{\"type\":$mode,\"direction\":1,\"data\":{\"pn\":${pn + 1}}}"),
            ),
            "replies" to page.map(::rootDto),
            "top_replies" to (if (pn == 1) top.map(::rootDto) else emptyList()),
            "upper" to obj("mid" to v.mid),
        ))
    }

    private fun replies(c: Call): MockResponse {
        val v = commentVideo(c)
        val root = seed.comments.firstOrNull { it.rpid == c.long("root") && it.aid == v.aid } ?: throw ApiError(12022, "已经被删除了")
        val pn = c.int("pn", 1)
        val ps = c.int("ps", 20).coerceIn(1, 49)
        return ok(obj(
            "page" to obj("count" to root.replies.size, "num" to pn, "size" to ps),
            "replies" to slice(root.replies.sortedBy { it.ctime }, pn, ps).map { replyDto(root, it) },
            "root" to rootDto(root), "upper" to obj("mid" to v.mid),
        ))
    }

    // ---- search ----

    private fun highlight(text: String, keyword: String) =
        if (keyword.isEmpty()) text else text.replace(Regex(Regex.escape(keyword), RegexOption.IGNORE_CASE)) { "<em class=\"keyword\">${it.value}</em>" }

    private fun search(c: Call): MockResponse {
        val keyword = c.param("keyword").orEmpty().trim()
        if (keyword.isEmpty()) throw ApiError(-400, "请求错误")
        fun has(vararg texts: String) = texts.any { it.contains(keyword, ignoreCase = true) }
        val type = c.param("search_type").orEmpty()
        val order = c.param("order").orEmpty()
        val results: List<Map<String, Any?>> = when (type) {
            "video" -> seed.videos.filter { v -> has(v.title, v.desc, v.tname, name(v.mid), *v.tags.toTypedArray()) }
                .let { list ->
                    when (order) {
                        "click" -> list.sortedByDescending { it.view }
                        "pubdate" -> list.sortedByDescending { it.pubdate }
                        "dm" -> list.sortedByDescending { it.danmaku }
                        "stow" -> list.sortedByDescending { it.favorite }
                        else -> list.sortedByDescending { (if (has(it.title)) 1_000_000_000L else 0L) + it.view }
                    }
                }.map { v ->
                    mapOf(
                        "type" to "video", "aid" to v.aid, "bvid" to v.bvid, "title" to highlight(v.title, keyword),
                        "pic" to "//i0.hdslb.com/bfs/archive/${v.bvid}.jpg", "description" to v.desc, "play" to v.view,
                        "video_review" to v.danmaku, "favorites" to v.favorite, "author" to name(v.mid), "mid" to v.mid,
                        "duration" to duration(v.duration), "pubdate" to v.pubdate, "senddate" to v.pubdate,
                        "tag" to v.tags.joinToString(","), "typename" to v.tname,
                    )
                }
            "media_bangumi", "media_ft" -> seed.pgc.filter { s -> ((s.type == 1 || s.type == 4) == (type == "media_bangumi")) && has(s.title, s.evaluate, s.actors) }
                .sortedByDescending { it.follows }.map { s ->
                    mapOf(
                        "type" to type, "media_id" to s.mediaId, "season_id" to s.seasonId, "title" to highlight(s.title, keyword),
                        "org_title" to s.title, "cover" to "//i0.hdslb.com/bfs/bangumi/image/ss${s.seasonId}.jpg", "media_type" to s.type,
                        "season_type" to s.type, "season_type_name" to PGC_TYPES[s.type], "areas" to seed.pgcAreas[s.area], "cv" to s.actors,
                        "staff" to s.staff, "desc" to s.evaluate, "pubtime" to s.pubTime,
                        "media_score" to obj("score" to s.score, "user_count" to s.scoreCount),
                        "eps" to s.episodes.map { obj("id" to it.id, "title" to it.index, "index_title" to it.title) },
                    )
                }
            "bili_user" -> seed.users.filter { has(it.name) }
                .let { list -> if (order == "fans") list.sortedByDescending { state.followers(it.mid).size } else list }
                .map { u ->
                    val room = seed.rooms.firstOrNull { it.uid == u.mid }
                    // In this stub every user shows level 5, while the site reports each user's
                    // own level.
                    mapOf(
                        "type" to "bili_user", "mid" to u.mid, "uname" to u.name, "usign" to u.sign, "fans" to state.followers(u.mid).size,
                        "videos" to seed.videos.count { it.mid == u.mid }, "upic" to "//i1.hdslb.com/bfs/face/${u.mid}.jpg", "level" to 5,
                        "is_live" to (if (room?.live == true) 1 else 0), "room_id" to (room?.roomid ?: 0), "is_upuser" to 1,
                    )
                }
            "live_room" -> seed.rooms.filter { r -> r.live && has(r.title, name(r.uid)) }.sortedByDescending { it.online }.map { r ->
                mapOf(
                    "type" to "live_room", "roomid" to r.roomid, "uid" to r.uid, "uname" to name(r.uid), "uface" to face(r.uid),
                    "title" to highlight(r.title, keyword), "user_cover" to "//i0.hdslb.com/bfs/live/new_room_cover/${r.roomid}.jpg",
                    "cover" to "//i0.hdslb.com/bfs/live/room_cover/${r.roomid}.jpg", "online" to r.online,
                    "cate_name" to subArea(r.area)?.name.orEmpty(), "live_status" to 1,
                )
            }
            "live_user" -> seed.rooms.filter { r -> has(name(r.uid)) }.map { r ->
                mapOf(
                    "type" to "live_user", "uid" to r.uid, "uname" to highlight(name(r.uid), keyword), "uface" to face(r.uid),
                    "roomid" to r.roomid, "live_status" to (if (r.live) 1 else 0), "is_live" to r.live, "attentions" to state.followers(r.uid).size,
                )
            }
            else -> throw ApiError(-400, "请求错误")
        }
        val page = c.int("page", 1)
        val pages = (results.size + SEARCH_PAGE - 1) / SEARCH_PAGE
        return ok(obj(
            "seid" to hex(16), "page" to page, "pagesize" to SEARCH_PAGE, "numResults" to results.size, "numPages" to pages,
            "result" to slice(results, page, SEARCH_PAGE),
        ))
    }

    private fun subArea(id: Int) = seed.liveAreas.flatMap { it.list }.firstOrNull { it.id == id }

    private fun suggest(c: Call): MockResponse {
        val term = c.param("term").orEmpty().trim()
        val candidates = seed.hot.map { it.keyword } + seed.videos.map { it.title } + seed.users.map { it.name } + seed.pgc.map { it.title }
        val tags = if (term.isEmpty()) emptyList() else candidates.filter { it.startsWith(term, ignoreCase = true) }.distinct().take(10).mapIndexed { i, value ->
            obj(
                "value" to value, "term" to value, "ref" to 0, "spid" to i + 1,
                "name" to "<em class=\"suggest_high_light\">${value.take(term.length)}</em>${value.drop(term.length)}",
            )
        }
        return json(obj("code" to 0, "result" to obj("tag" to tags), "stoken" to hex(16)))
    }

    private fun hotSearches(c: Call): MockResponse {
        val list = seed.hot.sortedByDescending { it.heat }.take(c.int("limit", 10).coerceIn(1, 50)).map { h ->
            obj("keyword" to h.keyword, "show_name" to h.show, "icon" to h.icon, "heat_score" to h.heat, "goto" to "search", "uri" to "")
        }
        return ok(obj("trending" to obj("title" to "热搜", "trackid" to hex(16), "list" to list, "top_list" to emptyList<Any>())))
    }

    private class Quality(val qn: Int, val desc: String, val format: String, val width: Int, val height: Int, val bandwidth: Int)

    companion object {
        private const val QR_LIFETIME_MS = 180_000L
        private const val COOKIE_MAX_AGE = 15_552_000L
        private const val SEGMENT_MS = 360_000
        private const val PGC_FEED_SIZE = 6
        private const val WATCH_LATER_LIMIT = 100
        private const val COMMENT_PAGE = 20
        private const val SEARCH_PAGE = 20
        private const val DYNAMIC_PAGE = 10
        private const val DYNAMIC_ID_BASE = 900_000_000_000_000_000L
        private const val VIDEO_CODECS = "avc1.42C00A"
        /**
         * This stub offers only these four qualities, from 80 down to 16, while the site also
         * lists qualities above 1080P for some videos and accounts. Every quality here also shares
         * the one codec string in VIDEO_CODECS.
         */
        private val QUALITIES = listOf(
            Quality(80, "1080P 高清", "flv", 1920, 1080, 2_000_000),
            Quality(64, "720P 高清", "flv720", 1280, 720, 1_200_000),
            Quality(32, "480P 清晰", "flv480", 852, 480, 600_000),
            Quality(16, "360P 流畅", "mp4", 640, 360, 300_000),
        )
        private val AUDIO_IDS = listOf(30280 to 192_000, 30232 to 132_000, 30216 to 64_000)
        private val FEED_NAMES = mapOf("anime" to 1, "movie" to 2, "documentary" to 3, "guochuang" to 4, "tv" to 5, "variety" to 7)
        private val PGC_TYPES = mapOf(1 to "番剧", 2 to "电影", 3 to "纪录片", 4 to "国创", 5 to "电视剧", 7 to "综艺")
        private val PGC_ORDERS = listOf("3" to "追番人数", "0" to "更新时间", "4" to "最高评分", "2" to "播放数量", "5" to "开播时间")
        private val WBI_PATHS = setOf(
            "/x/web-interface/wbi/index/top/feed/rcmd", "/x/web-interface/region/feed/rcmd", "/x/web-interface/ranking/v2",
            "/x/player/wbi/playurl", "/x/player/wbi/v2", "/x/space/wbi/arc/search", "/x/v2/reply/wbi/main",
            "/x/web-interface/wbi/search/type",
        )
        private val POST_PATHS = setOf(
            "/x/web-interface/archive/like", "/x/web-interface/coin/add", "/x/v2/history/toview/add", "/x/v2/history/toview/del",
            "/x/v3/fav/resource/deal", "/x/relation/modify", "/bapis/bilibili.api.ticket.v1.Ticket/GenWebTicket",
            "/x/internal/gaia-gateway/ExClimbWuzhi",
        )
    }
}
