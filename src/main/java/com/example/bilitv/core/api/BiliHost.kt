/*
 * Base URLs of the site's API hosts, each fixed to HTTPS.
 */
package com.example.bilitv.core.api

enum class BiliHost(val baseUrl: String) {
    API("https://api.bilibili.com"),
    PASSPORT("https://passport.bilibili.com"),
    LIVE("https://api.live.bilibili.com"),
    SEARCH("https://s.search.bilibili.com"),
    WWW("https://www.bilibili.com"),
}
