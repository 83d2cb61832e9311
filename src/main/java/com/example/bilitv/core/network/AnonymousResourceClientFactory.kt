/*
 * Builds a client from the base that keeps no cookies and follows no redirects, while keeping the
 * base's other settings.
 */
package com.example.bilitv.core.network

import okhttp3.CookieJar
import okhttp3.OkHttpClient

object AnonymousResourceClientFactory {
    fun from(base: OkHttpClient): OkHttpClient =
        base.newBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
}
