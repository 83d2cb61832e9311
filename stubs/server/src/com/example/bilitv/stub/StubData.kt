// Stand-in for the site's servers: the in-memory state they answer from, seeded from
// stubs/server/data.json (users, videos and their pages, danmaku and subtitles, collections,
// comments, favourite folders, watch later, history, PGC seasons, live areas and rooms, hot
// searches), plus what the writes and logins add. Writes change these objects in place.
package com.example.bilitv.stub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

@Serializable
class Seed(
    val account: Long,
    var coins: Double,
    val wbiImgKey: String,
    val wbiSubKey: String,
    val users: List<User>,
    val videos: List<Video>,
    val seasons: List<UgcSeason>,
    val series: List<Series>,
    val comments: List<Comment>,
    val folders: List<Folder>,
    val watchLater: MutableList<Stamp>,
    val history: List<History>,
    val pgcAreas: Map<String, String>,
    val pgcStyles: Map<String, String>,
    val pgc: List<Pgc>,
    val bangumiFollow: List<PgcFollow>,
    val liveAreas: List<LiveArea>,
    val rooms: List<Room>,
    val hot: List<Hot>,
    /** The home page's channel ids and the zone (rid) whose videos each channel shows. */
    val channels: Map<String, Int> = emptyMap(),
)

@Serializable
class User(
    val mid: Long,
    val name: String,
    val sign: String = "",
    val following: MutableList<Long> = mutableListOf(),
    val likes: MutableList<Long> = mutableListOf(),
)

@Serializable
class Video(
    val aid: Long,
    val bvid: String,
    val title: String,
    val desc: String = "",
    val mid: Long,
    val rid: Int,
    val tid: Int,
    val tname: String,
    val pubdate: Long,
    val tags: List<String> = emptyList(),
    var view: Long,
    var danmaku: Long,
    var reply: Long,
    var like: Long,
    var coin: Long,
    var favorite: Long,
    val pages: List<Page>,
    val commentsClosed: Boolean = false,
    /** False for an upload without a DASH transcode: its play URL is the durl mp4 whatever fnval asks. */
    val dash: Boolean = true,
) {
    val duration: Long get() = pages.sumOf { it.duration }
}

@Serializable
class Page(
    val cid: Long,
    val part: String,
    val duration: Long,
    val danmaku: List<Dm> = emptyList(),
    val subtitles: List<Sub> = emptyList(),
)

/** One danmaku: time in ms, text, mode (1 scroll, 4 bottom, 5 top) and RGB colour. */
@Serializable
class Dm(val t: Int, val text: String, val mode: Int = 1, val color: Int = 0xFFFFFF)

@Serializable
class Sub(val id: Long, val lan: String, val doc: String, val ai: Boolean = false, val cues: List<Cue>)

@Serializable
class Cue(val from: Double, val to: Double, val text: String)

@Serializable
class UgcSeason(val id: Long, val mid: Long, val title: String, val intro: String = "", val aids: List<Long>)

@Serializable
class Series(val id: Long, val mid: Long, val name: String, val description: String = "", val aids: List<Long>)

@Serializable
class Comment(
    val rpid: Long,
    val aid: Long,
    val mid: Long,
    val text: String,
    val ctime: Long,
    val like: Long,
    val top: Boolean = false,
    val replies: List<Reply> = emptyList(),
)

/** A reply under a root comment; parent 0 answers the root itself. */
@Serializable
class Reply(val rpid: Long, val mid: Long, val text: String, val ctime: Long, val like: Long = 0, val parent: Long = 0)

@Serializable
class Folder(val id: Long, val mid: Long, val title: String, val items: MutableList<Stamp>)

/** An aid and the time (epoch seconds) it was added. */
@Serializable
class Stamp(val aid: Long, val at: Long)

/** A history row of the account: a video part (aid, cid) or a PGC episode (ep). */
@Serializable
class History(val aid: Long = 0, val cid: Long = 0, val ep: Long = 0, val progress: Long, val at: Long)

@Serializable
class Pgc(
    val seasonId: Long,
    val mediaId: Long,
    val type: Int,
    val title: String,
    val evaluate: String,
    val area: String,
    val styles: List<String>,
    val finished: Boolean,
    val pubTime: Long,
    val score: Double,
    val scoreCount: Long,
    val views: Long,
    val follows: Long,
    val actors: String = "",
    val staff: String = "",
    val loginOnly: Boolean = false,
    val episodes: List<Episode>,
)

@Serializable
class Episode(
    val id: Long,
    val aid: Long,
    val bvid: String,
    val cid: Long,
    val index: String,
    val title: String,
    val duration: Long,
    val pubTime: Long,
    val danmaku: List<Dm> = emptyList(),
    val subtitles: List<Sub> = emptyList(),
)

/** A season the account follows; status 1 want, 2 watching, 3 watched. */
@Serializable
class PgcFollow(val seasonId: Long, val status: Int, val progress: String = "")

@Serializable
class LiveArea(val id: Int, val name: String, val list: List<LiveSubArea>)

@Serializable
class LiveSubArea(val id: Int, val name: String)

@Serializable
class Room(
    val roomid: Long,
    val uid: Long,
    val title: String,
    val area: Int,
    val online: Long,
    val live: Boolean,
    val danmaku: List<LiveDm> = emptyList(),
)

@Serializable
class LiveDm(val user: String, val text: String)

@Serializable
class Hot(val keyword: String, val show: String, val heat: Long, val icon: String = "")

/** A login made through the QR flow: the cookie values the server issued. */
class Session(val mid: Long, val sessData: String, val csrf: String)

/** A QR login key; the phone stand-in scans and confirms it. */
class QrKey(val key: String, val createdAt: Long) {
    var scanned = false
    var confirmed = false
    var reportedScanned = false
    var used = false
}

class StubState(val seed: Seed) {
    val sessions = mutableMapOf<String, Session>()
    val qrKeys = linkedMapOf<String, QrKey>()
    val liveTokens = mutableMapOf<String, Long>()
    /** Coins the account gave per aid. */
    val coinsGiven = mutableMapOf<Long, Int>()
    /** Follows of seasons per account (the seed's, then the account's). */
    val bangumiFollow = seed.bangumiFollow.toMutableList()

    fun user(mid: Long): User? = seed.users.firstOrNull { it.mid == mid }
    fun video(aid: Long): Video? = seed.videos.firstOrNull { it.aid == aid }
    fun video(bvid: String): Video? = seed.videos.firstOrNull { it.bvid == bvid }
    fun videoOfCid(cid: Long): Video? = seed.videos.firstOrNull { v -> v.pages.any { it.cid == cid } }
    fun pgc(seasonId: Long): Pgc? = seed.pgc.firstOrNull { it.seasonId == seasonId }
    fun pgcOfEpisode(epId: Long): Pgc? = seed.pgc.firstOrNull { s -> s.episodes.any { it.id == epId } }
    fun room(roomId: Long): Room? = seed.rooms.firstOrNull { it.roomid == roomId }
    fun followers(mid: Long): List<User> = seed.users.filter { mid in it.following }

    /** Danmaku and subtitles of a cid, from a video page or a PGC episode. */
    fun danmakuOf(cid: Long): List<Dm> =
        seed.videos.flatMap { it.pages }.firstOrNull { it.cid == cid }?.danmaku
            ?: seed.pgc.flatMap { it.episodes }.firstOrNull { it.cid == cid }?.danmaku.orEmpty()

    fun subtitlesOf(cid: Long): List<Sub> =
        seed.videos.flatMap { it.pages }.firstOrNull { it.cid == cid }?.subtitles
            ?: seed.pgc.flatMap { it.episodes }.firstOrNull { it.cid == cid }?.subtitles.orEmpty()

    /** Seconds of a cid, from a video page or a PGC episode; null for an unknown cid. */
    fun durationOf(cid: Long): Long? =
        seed.videos.flatMap { it.pages }.firstOrNull { it.cid == cid }?.duration
            ?: seed.pgc.flatMap { it.episodes }.firstOrNull { it.cid == cid }?.duration

    fun subtitle(id: Long): Sub? =
        (seed.videos.flatMap { v -> v.pages.flatMap { it.subtitles } } +
            seed.pgc.flatMap { s -> s.episodes.flatMap { it.subtitles } }).firstOrNull { it.id == id }

    companion object {
        private val json = Json { ignoreUnknownKeys = false }
        fun load(file: File): StubState = StubState(json.decodeFromString(Seed.serializer(), file.readText()))
    }
}

/** Builds a JSON value from Kotlin values: null, strings, numbers, booleans, maps, lists. */
fun jsonOf(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to jsonOf(v) })
    is Iterable<*> -> JsonArray(value.map(::jsonOf))
    else -> error("No JSON for ${value::class}")
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to jsonOf(v) })
