/*
 * Per-storage cookie cache grouped by domain, with a lock object for callers to synchronize on.
 */
package com.example.bilitv.core.network

import okhttp3.Cookie

internal class CookieStoreState {
    val lock = Any()
    val cookiesByDomain = mutableMapOf<String, List<Cookie>>()
    var loaded = false
}
