/*
 * Formats epoch seconds in the given zone as a month-day string. The year is prefixed when it
 * differs from today's year. Non-positive inputs, invalid dates and years outside 2000..2100 give
 * an empty string.
 */
package com.example.bilitv.core.ui

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal fun formatPublishedDate(
    epochSeconds: Long,
    today: LocalDate = LocalDate.now(),
    zoneId: ZoneId = ZoneId.systemDefault(),
): String {
    if (epochSeconds <= 0L) return ""
    val date = try {
        Instant.ofEpochSecond(epochSeconds).atZone(zoneId).toLocalDate()
    } catch (e: DateTimeException) {
        return ""
    }
    if (date.year !in 2000..2100) return ""

    val md = "${date.monthValue}月${date.dayOfMonth}日"
    // With today in 2024, a date in March 2024 gives "3月5日", and a date in 2023 gives "2023年3月5日".
    return if (date.year == today.year) md else "${date.year}年$md"
}
