/*
 * Filters live danmaku hosts down to at most three distinct endpoints. Each host is trimmed and
 * lowercased, must use only allowed characters, must be chat.bilibili.com or one of its
 * subdomains, and must use port 443 or 2245.
 */
package com.example.bilitv.core.danmaku

import com.example.bilitv.core.network.dto.LiveDanmuHostDto

internal object LiveDanmakuEndpointPolicy {
    private const val MAX_HOSTS = 3
    private val safeHost = Regex("^[a-z0-9.-]{1,253}$")
    private val allowedPorts = setOf(443, 2245)

    fun candidates(hosts: List<LiveDanmuHostDto>): List<LiveDanmakuSocketEndpoint> = hosts.asSequence()
        .map { host -> host.host.trim().lowercase() to host.wssPort }
        .filter { (host, port) ->
            host.matches(safeHost) && (host == "chat.bilibili.com" || host.endsWith(".chat.bilibili.com")) && port in allowedPorts
        }
        .distinct()
        .take(MAX_HOSTS)
        .map { (host, port) -> LiveDanmakuSocketEndpoint(host = host, port = port) }
        .toList()
}
