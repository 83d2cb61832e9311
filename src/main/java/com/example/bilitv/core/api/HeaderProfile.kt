/*
 * Names the header sets a request can use; each EndpointPolicy picks one.
 */
package com.example.bilitv.core.api

enum class HeaderProfile {
    WEB_API,
    PASSPORT_WEB,
    VIDEO_CDN,
    LIVE_API,
    LIVE_WEBSOCKET,
}
