/*
 * Parses paging keys into HistoryCursorKey and turns history responses into video card pages. The
 * key from decodeHistoryCursor is later passed to mapHistoryPage as the requested cursor. Both the
 * decoded key and the server's cursor go through checkedHistoryCursor. Only archive and pgc rows
 * are kept.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.content.AccountDataException
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.dto.HistoryCursorData

@Throws(AccountDataException::class)
internal fun decodeHistoryCursor(key: String?): HistoryCursorKey {
    // A null or blank key means the first page, with a zero cursor.
    if (key.isNullOrBlank()) return HistoryCursorKey(0, 0, "")
    // With limit 4, extra colons stay in the fourth segment, so "1:2:pgc:3:4" gives "3:4" and
    // fails the check below.
    val parts = key.split(':', limit = 4)
    require(parts.size in 3..4) { "历史记录游标无效" }
    // An optional fourth segment must be a positive number.
    if (parts.size == 4) require(parts[3].toIntOrNull()?.let { it > 0 } == true) { "历史记录游标无效" }
    return checkedHistoryCursor(
        max = parts[0].toLongOrNull() ?: throw AccountDataException("历史记录游标无效"),
        viewAt = parts[1].toLongOrNull() ?: throw AccountDataException("历史记录游标无效"),
        business = parts[2],
    )
}

@Throws(AccountDataException::class)
internal fun mapHistoryPage(
    data: HistoryCursorData,
    requested: HistoryCursorKey,
): PageResult<VideoCard> {
    // An empty list ends paging without needing a cursor.
    if (data.list.isEmpty()) return PageResult(emptyList(), null, hasMore = false)
    val rawCursor = data.cursor ?: throw AccountDataException("历史记录响应缺少分页游标")
    val next = checkedHistoryCursor(rawCursor.max, rawCursor.viewAt, rawCursor.business)
    // Data class equality compares all three fields, so a repeated cursor is rejected rather than
    // reloading the same page.
    if (next == requested) throw AccountDataException("历史记录分页游标未推进，请重试")
    return PageResult(
        data.list.mapNotNull { row ->
            val history = row.history ?: throw AccountDataException("历史条目缺少内容身份")
            // A malformed type aborts the whole page, while a valid but unknown type is only
            // dropped via null.
            if (!history.business.matches(Regex("[a-z][a-z0-9_-]{0,31}"))) {
                throw AccountDataException("历史条目缺少有效内容类型")
            }
            when (history.business) {
                "archive", "pgc" -> row.toVideoCard().copy(
                    bvid = sequenceOf(history.bvid, row.bvid)
                        .firstOrNull { it.matches(Regex("BV[0-9A-Za-z]{10}")) }
                        .orEmpty(),
                ).also { card ->
                    val valid = if (history.business == "pgc") {
                        (card.seasonId ?: 0L) > 0L
                    } else {
                        // The bvid is the first of history.bvid or row.bvid that matches the BV
                        // pattern. For example, an archive row with neither bvid matching and aid
                        // 0 throws.
                        card.bvid.isNotEmpty() || card.aid > 0L
                    }
                    if (!valid) {
                        throw AccountDataException("历史视频缺少有效播放身份")
                    }
                }
                else -> null
            }
        },
        nextKey = next.encode(),
        hasMore = true,
    )
}

/**
 * An empty business is allowed because the first-page key has one.
 */
private fun checkedHistoryCursor(max: Long, viewAt: Long, business: String): HistoryCursorKey {
    require(max >= 0 && viewAt >= 0) { "历史记录游标无效" }
    require(business.isEmpty() || business.matches(Regex("[a-z][a-z0-9_-]{0,31}"))) { "历史记录游标无效" }
    return HistoryCursorKey(max, viewAt, business)
}
