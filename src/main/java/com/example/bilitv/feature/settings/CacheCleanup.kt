/*
 * Deletes app cache entries chosen by category and reports their size before and after deletion.
 * The Context overload passes the app's cache and files directories to the File overload. That
 * overload lists both directories, keeps entries whose names match the category
 * case-insensitively, measures them, deletes each one, then measures whatever still exists.
 */
package com.example.bilitv.feature.settings

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.file.Files

fun clearOwnedCacheFiles(
    context: Context,
    category: CacheCategory,
    deleteRecursively: (File) -> Boolean = { it.deleteRecursively() }
): CacheCleanupResult = clearOwnedCacheFiles(
    cacheDirectory = context.cacheDir,
    filesDirectory = context.filesDir,
    category = category,
    deleteRecursively = deleteRecursively
)

fun clearOwnedCacheFiles(
    cacheDirectory: File,
    filesDirectory: File,
    category: CacheCategory,
    deleteRecursively: (File) -> Boolean = { it.deleteRecursively() }
): CacheCleanupResult {
    val cacheEntries = listDirectoryOrThrow(cacheDirectory)
    // Only directories in filesDirectory whose names contain "subtitle" are eligible, and they are
    // picked for both SUBTITLE and ALL.
    val subtitleEntries = listDirectoryOrThrow(filesDirectory)
        .filter { it.isDirectory && it.name.contains("subtitle", ignoreCase = true) }
    val selected = when (category) {
        CacheCategory.IMAGE -> cacheEntries.filter {
            it.name.contains("image", ignoreCase = true) ||
                it.name.contains("coil", ignoreCase = true)
        }
        CacheCategory.SUBTITLE -> cacheEntries.filter { it.name.contains("subtitle", ignoreCase = true) } +
            subtitleEntries
        // MEDIA selects nothing, so its result reports zero entries and zero bytes.
        CacheCategory.MEDIA -> emptyList()
        CacheCategory.ALL -> cacheEntries + subtitleEntries
    }.distinct()

    val bytesBefore = selected.sumOf(::recursiveSize)
    // An entry whose deletion returns false is recorded as "parent/name", or as its bare name when
    // it has no parent.
    val failedPaths = selected.filterNot(deleteRecursively).map { file ->
        file.parentFile?.let { "${it.name}/${file.name}" } ?: file.name
    }
    // Only entries that still exist are measured again, so partly deleted entries count their
    // leftover files in bytesAfter.
    val bytesAfter = selected.filter(File::exists).sumOf(::recursiveSize)
    return CacheCleanupResult(bytesBefore, bytesAfter, failedPaths, selected.size)
}

/**
 * Sums the sizes of regular files under the path; a single file counts as itself.
 */
private fun recursiveSize(file: File): Long =
    Files.walk(file.toPath()).use { paths ->
        paths.filter(Files::isRegularFile).mapToLong(Files::size).sum()
    }

/**
 * A missing directory gives an empty list, while a non-directory or an unreadable listing throws
 * IOException.
 */
private fun listDirectoryOrThrow(directory: File): List<File> {
    if (!directory.exists()) return emptyList()
    if (!directory.isDirectory) throw IOException("Cache location is not a directory")
    return directory.listFiles()?.toList() ?: throw IOException("Unable to read cache directory")
}
