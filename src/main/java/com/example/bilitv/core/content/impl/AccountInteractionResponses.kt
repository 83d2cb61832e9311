/*
 * Turns account API envelopes into plain values and throws AccountDataException when the needed
 * data is missing or invalid. Folder DTOs map to FavoriteFolder.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.api.BiliEnvelope
import com.example.bilitv.core.content.AccountDataException
import com.example.bilitv.core.content.FavoriteFolder
import com.example.bilitv.core.network.dto.FavoriteFolderDto
import com.example.bilitv.core.network.dto.FavoriteFoldersData
import com.example.bilitv.core.network.dto.FavoriteStatusData
import com.example.bilitv.core.network.dto.NavData
import com.example.bilitv.core.network.dto.WatchLaterData

@Throws(AccountDataException::class)
internal fun BiliEnvelope<FavoriteStatusData>.requireFavoriteStatus(): Boolean {
    val data = data ?: throw AccountDataException("收藏状态响应缺少数据")
    // Only favoured 1 gives true; 0, 2 or any other value gives false.
    return data.favoured == 1
}

internal fun BiliEnvelope<WatchLaterData>.requireWatchLaterContains(aid: Long): Boolean {
    val data = data ?: throw AccountDataException("稍后再看响应缺少数据")
    return data.list.any { it.aid == aid }
}

internal fun BiliEnvelope<FavoriteFoldersData>.requireFavoriteFolders(): List<FavoriteFolderDto> {
    val data = data ?: throw AccountDataException("收藏夹列表响应缺少数据")
    // A null list passes only when count is 0, and becomes an empty list; a null list with count 3
    // throws.
    return data.list ?: if (data.count == 0) {
        emptyList()
    } else {
        throw AccountDataException("收藏夹列表内容缺失")
    }
}

internal fun FavoriteFolderDto.toVideoFavoriteFolder(): FavoriteFolder {
    return FavoriteFolder(
        id,
        title,
        mediaCount,
        when (favState) {
            // 1 maps to true and 0 to false; any other value is left null rather than false.
            1 -> true
            0 -> false
            else -> null
        },
    )
}

internal fun BiliEnvelope<NavData>.requireAccountMid(): Long {
    // Null data, a null mid, or a mid of 0 or below all throw.
    return data?.mid?.takeIf { it > 0 }
        ?: throw AccountDataException("账号信息响应缺少有效用户 ID")
}
