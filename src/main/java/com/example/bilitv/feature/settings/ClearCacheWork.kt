/*
 * Runs one cache cleanup for a chosen category by giving clearOwnedCacheFiles a callback that
 * removes each directory it is handed and reports success as a Boolean.
 */
package com.example.bilitv.feature.settings

import coil.Coil

internal class ClearCacheWork(
    private val category: CacheCategory,
    private val model: SettingsViewModel
) {
    suspend fun execute(): CacheCleanupResult {
        // Only IMAGE and ALL fetch Coil's disk cache; for other categories it stays null, so any
        // matching directory is deleted recursively.
        val imageCache = if (category == CacheCategory.IMAGE || category == CacheCategory.ALL) {
            Coil.imageLoader(model.context).diskCache
        } else {
            null
        }
        val imageCacheDir = model.context.cacheDir.resolve("image_cache").canonicalFile
        // Coil's own disk cache is cleared through its API instead of deleting its directory
        return clearOwnedCacheFiles(model.context, category) { directory ->
                if (imageCache != null && directory.canonicalFile == imageCacheDir) {
                    imageCache.clear()
                    true
                } else {
                    directory.deleteRecursively()
                }
            }
    }
}
