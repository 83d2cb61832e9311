/*
 * Converts milliseconds to whole seconds, truncating; negatives become 0, so 1999 gives 1.
 */
package com.example.bilitv.core.content.impl

fun pgcDurationSeconds(durationMilliseconds: Long): Long =
    durationMilliseconds.coerceAtLeast(0L) / 1_000L
