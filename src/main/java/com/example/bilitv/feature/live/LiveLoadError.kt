/*
 * Tells which kind of load failed: initial, refresh or append.
 */
package com.example.bilitv.feature.live

enum class LiveLoadError {
    INITIAL,
    REFRESH,
    APPEND,
}
