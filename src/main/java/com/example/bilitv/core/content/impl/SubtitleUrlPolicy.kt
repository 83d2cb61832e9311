/*
 * Parses a subtitle URL string and returns it only when scheme, port, host and path prefix all fit
 * a fixed set.
 */
package com.example.bilitv.core.content.impl

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object SubtitleUrlPolicy {
    fun requireAllowed(raw: String): HttpUrl {
        // Protocol-relative input gets https, so "//i0.hdslb.com/bfs/subtitle/a.json" parses with
        // the default port 443 and passes.
        val normalized = if (raw.startsWith("//")) "https:$raw" else raw
        val url = checkNotNull(normalized.toHttpUrlOrNull()) { "字幕地址无效" }
        val host = url.host
        // matches needs the whole host to fit, so i0 to i9 pass but i10.hdslb.com is rejected.
        val hostOk = host == "aisubtitle.hdslb.com" || Regex("i[0-9]\\.hdslb\\.com").matches(host)
        val pathOk = url.encodedPath.startsWith("/bfs/subtitle/") ||
            url.encodedPath.startsWith("/bfs/ai_subtitle/")
        // A username, a password or any fragment fails the check even when host and path pass.
        require(
            url.scheme == "https" &&
                url.port == 443 &&
                hostOk &&
                url.username.isEmpty() &&
                url.password.isEmpty() &&
                url.fragment == null &&
                pathOk,
        ) { "字幕地址不属于受信任的字幕 CDN" }
        return url
    }
}
