package com.example.bilitv.core.model

/**
 * Cover image quality. ORIGINAL asks for the untransformed image; the others may cap the
 * requested width and set the webp quality (null means no cap, or the default quality).
 */
enum class ImageQuality(val maxWidthPx: Int?, val webpQuality: Int?) {
    AUTO(null, null),
    ORIGINAL(null, null)
}
