/*
 * Throws IOException for any non-HTTPS request and otherwise returns a copy without Cookie,
 * Authorization and Proxy-Authorization headers.
 */
package com.example.bilitv.core.player

import java.io.IOException
import okhttp3.Request

internal object MediaRequestSecurity {
    fun secureNetworkRequest(request: Request): Request {
        if (!request.url.isHttps) throw IOException("Refusing insecure media request")
        return request.newBuilder().apply {
            removeHeader("Cookie")
            removeHeader("Authorization")
            removeHeader("Proxy-Authorization")
        }.build()
    }
}
