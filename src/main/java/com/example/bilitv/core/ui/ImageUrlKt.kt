/*
 * Normalizes image URLs to https and, for paths containing /bfs/ on hdslb.com or biliimg.com
 * hosts, replaces any trailing @ transform with a request for a sized webp. The requested width
 * comes from imageRequestWidthPx, which applies a default, caps the width and rounds it up to a 64
 * px step. In Compose, rememberBiliImageUrl reads the quality from LocalImageQuality, converts a
 * Dp width to pixels and caches the result for each url, quality and width.
 */
package com.example.bilitv.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.example.bilitv.core.model.ImageQuality
import java.util.Locale

val LocalImageQuality = staticCompositionLocalOf { ImageQuality.AUTO }

fun normalizeImageUrl(
    url: String,
    quality: ImageQuality = ImageQuality.AUTO,
    targetWidthPx: Int? = null,
): String {
    var output = url.trim()
    output = when {
        output.startsWith("//") -> "https:$output"
        output.startsWith("http://", ignoreCase = true) -> "https://${output.substringAfter("://")}"
        else -> output
    }
    // URLs on other hosts get only the scheme fix above.
    if (!output.isBiliImageUrl()) return output

    if (quality == ImageQuality.ORIGINAL) {
        // ORIGINAL removes the transform suffix but keeps the query and the fragment.
        return output.withoutBiliTransform()
    }

    val requestWidth = imageRequestWidthPx(quality, targetWidthPx) ?: return output
    // The URL is split at the first '#'. The fragment gets its '#' back so it can be appended
    // unchanged, and it is empty when the URL has none.
    val (withoutFragment, fragment) = output.split("#", limit = 2).let {
        it[0] to it.getOrNull(1)?.let { suffix -> "#$suffix" }.orEmpty()
    }
    val queryStart = withoutFragment.indexOf('?')
    val withoutQuery = if (queryStart >= 0) withoutFragment.substring(0, queryStart) else withoutFragment
    val query = if (queryStart >= 0) withoutFragment.substring(queryStart) else ""
    val lastSlash = withoutQuery.lastIndexOf('/')
    val lastAt = withoutQuery.lastIndexOf('@')
    val withoutTransform = if (lastAt > lastSlash) {
        withoutQuery.substring(0, lastAt)
    } else {
        withoutQuery
    }
    output = "$withoutTransform@${requestWidth}w_0e_${(quality.webpQuality ?: 80)}q.webp$query$fragment"
    return output
}

internal fun imageRequestWidthPx(quality: ImageQuality, targetWidthPx: Int?): Int? {
    if (quality == ImageQuality.ORIGINAL) return null
    // A null or non-positive target defaults to 640.
    val requested = targetWidthPx?.takeIf { it > 0 } ?: 640
    val capped = quality.maxWidthPx?.let { minOf(requested, it) } ?: requested
    // The width is rounded up to a multiple of 64 and capped again, because rounding up can pass
    // the cap. For example, target 1000 with maxWidthPx 500 is capped to 500, rounded up to 512
    // and capped back to 500, while target 300 becomes 320.
    val bucketed = ((capped + 63) / 64) * 64
    return quality.maxWidthPx?.let { minOf(bucketed, it) } ?: bucketed
}

@Composable
fun rememberBiliImageUrl(url: String, dp: Dp? = null): String {
    val quality = LocalImageQuality.current
    val density = LocalDensity.current
    // A null dp leaves the target null, so the default width of 640 is used.
    val targetWidthPx = dp?.let { with(density) { it.roundToPx() } }
    return remember(url, quality, targetWidthPx) {
        normalizeImageUrl(url, quality, targetWidthPx)
    }
}

private fun String.isBiliImageUrl(): Boolean {
    // The host is the text after "://", up to the first '/' and before any port. Without "://" the
    // host is empty, so the URL never matches.
    val host = substringAfter("://", "").substringBefore('/').substringBefore(':').lowercase(Locale.ROOT)
    val isBiliHost = host == "hdslb.com" ||
        host.endsWith(".hdslb.com") ||
        host == "biliimg.com" ||
        host.endsWith(".biliimg.com")
    // The /bfs/ check is case-insensitive and runs on the whole URL.
    return isBiliHost && lowercase(Locale.ROOT).contains("/bfs/")
}

private fun String.withoutBiliTransform(): String {
    val (withoutFragment, fragment) = split("#", limit = 2).let {
        it[0] to it.getOrNull(1)?.let { suffix -> "#$suffix" }.orEmpty()
    }
    val queryStart = withoutFragment.indexOf('?')
    val withoutQuery = if (queryStart >= 0) withoutFragment.substring(0, queryStart) else withoutFragment
    val query = if (queryStart >= 0) withoutFragment.substring(queryStart) else ""
    val lastSlash = withoutQuery.lastIndexOf('/')
    val lastAt = withoutQuery.lastIndexOf('@')
    val base = if (lastAt > lastSlash) withoutQuery.substring(0, lastAt) else withoutQuery
    return base + query + fragment
}
