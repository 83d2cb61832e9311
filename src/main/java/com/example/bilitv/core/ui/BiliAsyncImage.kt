/*
 * Loads a remote image with Coil at the reduced-quality URL for the current quality setting, and
 * switches once to the original-quality URL if that load fails.
 */
package com.example.bilitv.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import com.example.bilitv.core.model.ImageQuality

@Composable
fun BiliAsyncImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    targetWidth: Dp? = null
) {
    val imageQuality = LocalImageQuality.current
    // Keyed on url, quality and target width, so any change clears a previous fallback.
    var shouldFallback by remember(url, imageQuality, targetWidth) { mutableStateOf(false) }
    // This URL always uses ORIGINAL quality, so it depends only on url.
    val fallbackModel = remember(url) { normalizeImageUrl(url, ImageQuality.ORIGINAL) }
    val model = if (shouldFallback) fallbackModel else rememberBiliImageUrl(url, targetWidth)

    AsyncImage(
        model = model,
        contentDescription = contentDescription,
        modifier = modifier,
        onError = {
            // Retry once with the original-quality URL when the reduced-quality one fails
            if (!shouldFallback && imageQuality != ImageQuality.ORIGINAL && model != fallbackModel) {
                shouldFallback = true
            }
        },
        contentScale = contentScale
    )
}
