// Stand-in for the site's CDNs: video media on *.bilivideo.com (/upgcxcode/{cid}/{cid}-1-{id}.m4s
// for DASH video and audio, .mp4 for durl; expired deadlines and requests without the site's
// Referer get 403, Range requests get 206), images under /bfs/ on *.hdslb.com (one placeholder
// image for all) and subtitles as BCC JSON (/bfs/subtitle/{id}.json, /bfs/ai_subtitle/prod/{id}).
// Media and image bodies are the placeholder files in stubs/server/media.
package com.example.bilitv.stub

import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * Serves media, image and subtitle requests by host and path prefix. Media paths need an unexpired
 * deadline query, a Referer containing bilibili.com and a cid known to the shared state; they are
 * then answered from three sample files, each cached after its first read. A single
 * bytes=start-end Range gets a 206 response, or a 416 when start is past the end. Subtitles are
 * built as JSON from the state's cues, and every other /bfs/ path gets the one cover image.
 */
class CdnRoutes(private val server: StubServer) {
    private val files = mutableMapOf<String, ByteArray>()

    fun route(c: Call): MockResponse = when {
        c.host.endsWith(".bilivideo.com") && c.path.startsWith("/upgcxcode/") -> media(c)
        c.host.endsWith(".hdslb.com") && (c.path.startsWith("/bfs/subtitle/") || c.path.startsWith("/bfs/ai_subtitle/")) -> subtitle(c)
        c.host.endsWith(".hdslb.com") && c.path.startsWith("/bfs/") -> body("cover.jpg", "image/jpeg", null)
        else -> notFound()
    }

    private fun media(c: Call): MockResponse {
        val deadline = c.query("deadline")?.toLongOrNull() ?: 0
        val referer = c.request.getHeader("Referer").orEmpty()
        if (deadline < System.currentTimeMillis() / 1000 || !referer.contains("bilibili.com")) {
            return MockResponse().setResponseCode(403)
        }
        val parts = c.path.split('/')
        val cid = parts.getOrNull(2)?.toLongOrNull() ?: return notFound()
        val name = parts.getOrNull(3).orEmpty()
        val id = name.removePrefix("$cid-1-").substringBefore('.').toIntOrNull() ?: return notFound()
        if (!name.startsWith("$cid-1-") || synchronized(server.state) { server.state.durationOf(cid) } == null) return notFound()
        return when {
            name.endsWith(".mp4") -> body("durl.mp4", "video/mp4", c.request.getHeader("Range"))
            name.endsWith(".m4s") && id >= 30000 -> body("audio.m4a", "audio/mp4", c.request.getHeader("Range"))
            name.endsWith(".m4s") -> body("video.mp4", "video/mp4", c.request.getHeader("Range"))
            else -> notFound()
        }
    }

    private fun subtitle(c: Call): MockResponse {
        val id = c.path.substringAfterLast('/').removeSuffix(".json").toLongOrNull() ?: return notFound()
        val sub = synchronized(server.state) { server.state.subtitle(id) } ?: return notFound()
        if (sub.ai != c.path.startsWith("/bfs/ai_subtitle/")) return notFound()
        return json(obj(
            "font_size" to 0.4, "font_color" to "#FFFFFF", "background_alpha" to 0.5, "background_color" to "#9C27B0",
            "Stroke" to "none", "type" to (if (sub.ai) "AIsubtitle" else ""), "lang" to sub.lan, "version" to "v1.6.0.4",
            "body" to sub.cues.mapIndexed { i, cue ->
                obj("from" to cue.from, "to" to cue.to, "sid" to i + 1, "location" to 2, "content" to cue.text, "music" to 0.0)
            },
        ))
    }

    /** The file's bytes, or the part a "bytes=start-end" Range asks for. */
    private fun body(name: String, type: String, range: String?): MockResponse {
        val bytes = synchronized(files) { files.getOrPut(name) { server.media(name).readBytes() } }
        val response = MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
        val match = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
            ?: return response.setBody(Buffer().write(bytes))
        val start = match.groupValues[1].toLong()
        if (start >= bytes.size) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
        val end = (match.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(bytes.size - 1L)
        return response.setResponseCode(206).setHeader("Content-Range", "bytes $start-$end/${bytes.size}")
            .setBody(Buffer().write(bytes, start.toInt(), (end - start + 1).toInt()))
    }
}
