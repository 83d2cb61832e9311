/*
 * Keeps cookies that expire after nowMillis and that OkHttp matches to the URL; a cookie expiring
 * exactly at nowMillis is dropped.
 */
package com.example.bilitv.core.network

import okhttp3.Cookie
import okhttp3.HttpUrl

object CookieRequestPolicy {
    fun matching(
        cookies: Collection<Cookie>,
        url: HttpUrl,
        nowMillis: Long,
    ): List<Cookie> = cookies.filter { cookie ->
        cookie.expiresAt > nowMillis && cookie.matches(url)
    }
}
