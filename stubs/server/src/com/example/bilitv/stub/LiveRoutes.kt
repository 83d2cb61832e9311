// Stand-in for the site's live host (api.live.bilibili.com), the live stream CDN paths
// (/live-bvc/ on *.bilivideo.com: a live HLS playlist whose TS segments are the sample segment
// over and over with the clock, and an FLV stream that sends the sample's frames over and over
// with rising timestamps, from the placeholder files in stubs/server/media) and the live danmaku
// websocket on *.chat.bilibili.com:
// 16-byte packet headers, auth (op 7) answered by op 8 when the key is the room's token,
// heartbeat (op 2) answered by op 3 with the room's online count, and the room's danmaku as
// DANMU_MSG in an op 5 packet whose body is zlib-compressed inner packets (protocol version 2).
package com.example.bilitv.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.Deflater

/**
 * Routes requests by host. On chat hosts, a websocket reads packets with 16-byte headers and
 * accepts auth only when the key is a token that danmuInfo stored for that room. After auth it
 * sends the room's danmaku once, as zlib-compressed inner packets, and answers each later
 * heartbeat with the online count. Media hosts serve a clock-driven HLS playlist whose segments
 * all return the same TS sample. They also serve an FLV body built per request from the sample's
 * frames, which are repeated with shifted timestamps. The playlist and the FLV body both require
 * an unexpired expires query. API paths run under the state's lock.
 */
class LiveRoutes(private val server: StubServer) {
    private val state = server.state
    private val seed = state.seed
    private val random = SecureRandom()
    private val sockets = ConcurrentHashMap.newKeySet<WebSocket>()

    /** Closes the danmaku websockets still open, so that the server's shutdown does not wait on them. */
    fun closeSockets() = sockets.forEach { it.close(1001, "server stopping") }

    fun route(c: Call): MockResponse {
        if (c.host.endsWith(".chat.bilibili.com")) {
            return if (c.path == "/sub") MockResponse().withWebSocketUpgrade(Socket()) else notFound()
        }
        if (c.host.endsWith(".bilivideo.com")) return stream(c)
        return synchronized(state) {
            when (c.path) {
                "/xlive/web-interface/v1/index/getList" -> index(c)
                "/room/v1/Area/getList" -> areas()
                "/room/v3/area/getRoomList" -> areaRooms(c)
                "/xlive/web-room/v2/index/getRoomPlayInfo" -> playInfo(c)
                "/xlive/web-room/v1/index/getDanmuInfo" -> danmuInfo(c)
                else -> notFound()
            }
        }
    }

    private fun now() = System.currentTimeMillis() / 1000
    private fun hex(n: Int) = (1..n).joinToString("") { "0123456789abcdef"[random.nextInt(16)].toString() }
    private fun name(mid: Long) = state.user(mid)?.name.orEmpty()
    private fun parentOf(areaId: Int) = seed.liveAreas.first { p -> p.list.any { it.id == areaId } }
    private fun subArea(areaId: Int) = seed.liveAreas.flatMap { it.list }.first { it.id == areaId }

    private fun room(r: Room): Map<String, Any?> {
        val parent = parentOf(r.area)
        val cover = "https://i0.hdslb.com/bfs/live/new_room_cover/${r.roomid}.jpg"
        return mapOf(
            "roomid" to r.roomid, "uid" to r.uid, "title" to r.title, "uname" to name(r.uid),
            "face" to "https://i1.hdslb.com/bfs/face/${r.uid}.jpg", "cover" to cover, "user_cover" to cover,
            "system_cover" to "https://i0.hdslb.com/bfs/live-key-frame/keyframe${r.roomid}.jpg",
            "keyframe" to "https://i0.hdslb.com/bfs/live-key-frame/keyframe${r.roomid}.jpg", "online" to r.online,
            "area_id" to r.area, "area_name" to subArea(r.area).name, "parent_id" to parent.id, "parent_name" to parent.name,
            "area_v2_id" to r.area, "area_v2_name" to subArea(r.area).name, "area_v2_parent_id" to parent.id,
            "area_v2_parent_name" to parent.name,
        )
    }

    private fun live() = seed.rooms.filter { it.live }.sortedByDescending { it.online }

    private fun index(c: Call): MockResponse {
        server.checkWbi(c)
        return ok(obj(
            "recommend_room_list" to live().take(RECOMMENDED).map(::room),
            "room_list" to seed.liveAreas.map { area ->
                obj(
                    "module_info" to obj("id" to area.id, "title" to area.name),
                    "list" to live().filter { r -> area.list.any { it.id == r.area } }.map(::room),
                )
            },
        ))
    }

    private fun areas(): MockResponse = ok(seed.liveAreas.map { p ->
        obj("id" to p.id, "name" to p.name, "list" to p.list.map { s ->
            obj(
                "id" to s.id.toString(), "parent_id" to p.id.toString(), "old_area_id" to "0", "name" to s.name,
                "parent_name" to p.name, "pic" to "https://i0.hdslb.com/bfs/vc/area${s.id}.png", "area_type" to 0,
            )
        })
    })

    private fun areaRooms(c: Call): MockResponse {
        val parent = c.int("parent_area_id", 0)
        val area = c.int("area_id", 0)
        val rooms = live().filter { r -> parentOf(r.area).id == parent && (area == 0 || r.area == area) }
            .let { if (c.param("sort_type") == "live_time") it.sortedByDescending { r -> r.roomid } else it }
        val page = c.int("page", 1).coerceAtLeast(1)
        val size = c.int("page_size", 30).coerceIn(1, 30)
        val from = ((page - 1).toLong() * size).coerceAtMost(rooms.size.toLong()).toInt()
        val list = rooms.subList(from, minOf(rooms.size, from + size))
        return ok(obj("banner" to emptyList<Any>(), "new_tags" to emptyList<Any>(), "list" to list.map(::room), "count" to rooms.size, "has_more" to (if (from + size < rooms.size) 1 else 0)))
    }

    private fun playInfo(c: Call): MockResponse {
        val r = c.long("room_id")?.let(state::room) ?: throw ApiError(60004, "直播间不存在")
        val qn = c.int("qn", 10000).let { q -> ACCEPT_QN.firstOrNull { it <= q } ?: ACCEPT_QN.last() }
        val protocols = c.param("protocol").orEmpty().split(',')
        val formats = c.param("format").orEmpty().split(',')
        val expires = now() + 3600
        fun codec(file: String) = obj(
            "codec_name" to "avc", "current_qn" to qn, "accept_qn" to ACCEPT_QN,
            "base_url" to "/live-bvc/${r.roomid}/live_${r.uid}_${r.roomid}_$qn$file?",
            "url_info" to LINES.map { obj("host" to "https://$it", "extra" to "expires=$expires&qn=$qn&trid=${hex(16)}", "stream_ttl" to 3600) },
        )
        val streams = buildList {
            if ("0" in protocols && "0" in formats) add(obj("protocol_name" to "http_stream", "format" to listOf(obj("format_name" to "flv", "codec" to listOf(codec(".flv"))))))
            if ("1" in protocols && "1" in formats) add(obj("protocol_name" to "http_hls", "format" to listOf(obj("format_name" to "ts", "codec" to listOf(codec("/index.m3u8"))))))
        }
        val playurl = if (!r.live) null else obj(
            "playurl" to obj("cid" to r.roomid, "g_qn_desc" to QN_DESC.map { (q, d) -> obj("qn" to q, "desc" to d) }, "stream" to streams),
        )
        return ok(obj(
            "room_id" to r.roomid, "short_id" to 0, "uid" to r.uid, "live_status" to (if (r.live) 1 else 0),
            "live_time" to (if (r.live) now() - 3600 else 0), "playurl_info" to playurl,
        ))
    }

    private fun danmuInfo(c: Call): MockResponse {
        server.checkWbi(c)
        val r = c.long("id")?.let(state::room) ?: throw ApiError(60004, "直播间不存在")
        val token = hex(96)
        state.liveTokens[token] = r.roomid
        return ok(obj(
            "group" to "live", "business_id" to 0, "refresh_row_factor" to 0.125, "refresh_rate" to 100, "max_delay" to 5000,
            "token" to token,
            "host_list" to CHAT_HOSTS.map { obj("host" to it, "port" to 2243, "wss_port" to 443, "ws_port" to 2244) },
        ))
    }

    /** The live stream paths: /live-bvc/{room}/{name}.flv, .../index.m3u8 and .../seg-{n}.ts. */
    private fun stream(c: Call): MockResponse {
        val parts = c.path.split('/')
        if (parts.getOrNull(1) != "live-bvc") return notFound()
        val r = parts.getOrNull(2)?.toLongOrNull()?.let { id -> synchronized(state) { state.room(id) } }
        if (r == null || !r.live) return notFound()
        val expires = c.query("expires")?.toLongOrNull()
        if (c.path.endsWith(".flv") || c.path.endsWith(".m3u8")) {
            if (expires == null || expires < now()) return MockResponse().setResponseCode(403)
        }
        return when {
            c.path.endsWith(".flv") -> MockResponse().setHeader("Content-Type", "video/x-flv").setBody(flv())
            c.path.endsWith("/index.m3u8") -> {
                val first = System.currentTimeMillis() / SEGMENT_MS - PLAYLIST_SEGMENTS
                val body = buildString {
                    append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$first\n")
                    // Segment n follows the nth discontinuity: each is the sample again, its timestamps from the start.
                    append("#EXT-X-DISCONTINUITY-SEQUENCE:$first\n")
                    for (n in first until first + PLAYLIST_SEGMENTS) {
                        if (n > first) append("#EXT-X-DISCONTINUITY\n")
                        append("#EXTINF:2.000,\nseg-$n.ts\n")
                    }
                }
                MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(body)
            }
            c.path.endsWith(".ts") -> file("live.ts", "video/mp2t")
            else -> notFound()
        }
    }

    /**
     * The FLV stream: the sample's header and sequence headers (packet type 0), then its frames
     * (packet type 1) over and over, each round SEGMENT_MS later; its metadata and end of sequence
     * are left out. MockWebServer sends a body from a buffer, so it holds FLV_ROUNDS rounds (an
     * hour): the client closes it long before.
     */
    private fun flv(): Buffer {
        val sample = server.media("live.flv").readBytes()
        val body = Buffer().write(sample, 0, FLV_HEADER)
        val frames = mutableListOf<ByteArray>()
        var at = FLV_HEADER
        while (at + FLV_TAG_HEADER < sample.size) {
            val tag = sample.copyOfRange(at, at + FLV_TAG_HEADER + ByteBuffer.wrap(sample, at, 4).int.and(0xFFFFFF) + 4)
            if (tag[0].toInt() == 8 || tag[0].toInt() == 9) {
                when (tag[FLV_TAG_HEADER + 1].toInt()) { 0 -> body.write(tag); 1 -> frames += tag }
            }
            at += tag.size
        }
        for (round in 0 until FLV_ROUNDS) for (tag in frames) {
            // The timestamp: 24 bits, then its upper 8 bits.
            val start = ByteBuffer.wrap(tag, 4, 4).int.let { (it ushr 8) or (it shl 24) }
            val time = start + round * SEGMENT_MS.toInt()
            body.write(tag, 0, 4).writeInt((time shl 8) or (time ushr 24)).write(tag, 8, tag.size - 8)
        }
        return body
    }

    private fun file(name: String, type: String) =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(server.media(name).readBytes()))

    private inner class Socket : WebSocketListener() {
        private var roomId = 0L

        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val data = bytes.toByteArray()
            var offset = 0
            while (offset + HEADER <= data.size) {
                val header = ByteBuffer.wrap(data, offset, HEADER)
                val length = header.int
                header.short
                header.short
                val op = header.int
                if (length < HEADER || offset + length > data.size) break
                val body = data.copyOfRange(offset + HEADER, offset + length)
                offset += length
                when (op) {
                    OP_AUTH -> auth(webSocket, body)
                    OP_HEARTBEAT -> {
                        if (roomId == 0L) return
                        val online = synchronized(state) { state.room(roomId)?.online ?: 0 }
                        webSocket.send(packet(1, OP_HEARTBEAT_REPLY, ByteBuffer.allocate(4).putInt(online.toInt()).array()).toByteString())
                    }
                }
            }
        }

        private fun auth(webSocket: WebSocket, body: ByteArray) {
            val request = runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }.getOrNull()
            val room = request?.get("roomid")?.jsonPrimitive?.longOrNull
            val key = request?.get("key")?.jsonPrimitive?.content
            val danmaku = synchronized(state) {
                if (room == null || state.liveTokens[key] != room) null else state.room(room)?.danmaku
            }
            if (danmaku == null) {
                webSocket.send(packet(1, OP_AUTH_REPLY, "{\"code\":-101}".toByteArray()).toByteString())
                webSocket.close(1000, "auth failed")
                return
            }
            roomId = room!!
            webSocket.send(packet(1, OP_AUTH_REPLY, "{\"code\":0}".toByteArray()).toByteString())
            if (danmaku.isEmpty()) return
            val inner = danmaku.map { d -> packet(0, OP_MESSAGE, danmu(d).toString().toByteArray()) }
                .fold(ByteArray(0)) { all, p -> all + p }
            webSocket.send(packet(PROTOCOL_ZLIB, OP_MESSAGE, deflate(inner)).toByteString())
        }

        private fun danmu(d: LiveDm) = obj(
            "cmd" to "DANMU_MSG",
            "info" to listOf(
                listOf(0, 1, 25, 0xFFFFFF, System.currentTimeMillis(), random.nextInt(Int.MAX_VALUE), 0, hex(8), 0, 0, 0, ""),
                d.text,
                listOf(seed.users.firstOrNull { it.name == d.user }?.mid ?: 0, d.user, 0, 0, 0, 10000, 1, ""),
            ),
        )
    }

    private fun packet(version: Int, op: Int, body: ByteArray): ByteArray =
        ByteBuffer.allocate(HEADER + body.size).putInt(HEADER + body.size).putShort(HEADER.toShort())
            .putShort(version.toShort()).putInt(op).putInt(1).put(body).array()

    private fun deflate(bytes: ByteArray): ByteArray {
        val deflater = Deflater().apply { setInput(bytes); finish() }
        val out = Buffer()
        val chunk = ByteArray(4096)
        while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk))
        deflater.end()
        return out.readByteArray()
    }

    companion object {
        private const val HEADER = 16
        private const val OP_HEARTBEAT = 2
        private const val OP_HEARTBEAT_REPLY = 3
        private const val OP_MESSAGE = 5
        private const val OP_AUTH = 7
        private const val OP_AUTH_REPLY = 8
        private const val PROTOCOL_ZLIB = 2
        private const val RECOMMENDED = 6
        private const val SEGMENT_MS = 2000L
        private const val PLAYLIST_SEGMENTS = 3
        private const val FLV_HEADER = 13
        private const val FLV_TAG_HEADER = 11
        private const val FLV_ROUNDS = 1_800
        private val ACCEPT_QN = listOf(10000, 400, 250, 150)
        private val QN_DESC = listOf(10000 to "原画", 400 to "蓝光", 250 to "超清", 150 to "高清")
        private val LINES = listOf("cn-live-1.bilivideo.com", "cn-live-2.bilivideo.com")
        private val CHAT_HOSTS = listOf("zj-cn-live-comet.chat.bilibili.com", "broadcastlv.chat.bilibili.com")
    }
}
