/*
 * Converts "m:ss" or "h:mm:ss" text to seconds, so "1:02:03" gives 3723; malformed, negative or
 * overflowing input, or a later part of 60 or more, gives 0.
 */
package com.example.bilitv.core.content.impl

internal fun parseSearchDurationSeconds(raw: String): Long {
    val parts = raw.split(':')
    if (parts.size !in 2..3) return 0
    val numbers = parts.map { it.toLongOrNull() ?: return 0 }
    if (numbers.any { it < 0 }) return 0
    if (numbers.drop(1).any { it >= 60 }) return 0
    return try {
        numbers.fold(0L) { total, value -> Math.addExact(Math.multiplyExact(total, 60L), value) }
    } catch (e: ArithmeticException) {
        0
    }
}
