package com.example.bilitv.core.datastore

private const val MB = 1024L * 1024L

/** Returns the image disk cache quota in bytes, or null when usable storage is too low. */
fun imageCacheQuotaBytes(configuredLimitMb: Int, usableBytes: Long): Long? {
    // Below 100 MB of usable space there is no disk cache at all.
    if (usableBytes < 100L * MB) return null
    val requested = when (configuredLimitMb) {
        100 -> 100L * MB
        300 -> 300L * MB
        500 -> 500L * MB
        else -> minOf(usableBytes / 50L, 250L * MB)
    }
    // Never take more than a tenth of the usable space.
    val safeMaximum = usableBytes / 10L
    val effective = minOf(requested, safeMaximum)
    // With 200 MB usable, the default branch gives 4 MB, which is below 10 MB, so the result is
    // null.
    return effective.takeIf { it >= 10L * MB }
}
