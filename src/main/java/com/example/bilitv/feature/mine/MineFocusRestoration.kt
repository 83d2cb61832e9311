/*
 * Helpers that restore focus in the grid. A route string scopes saved focus to one account, tab
 * and folder, and each card gets a stable key. The restore plan maps a saved FocusMemory onto the
 * current list of keys. The item count includes the status rows.
 */
package com.example.bilitv.feature.mine

import com.example.bilitv.core.model.FocusMemory
import com.example.bilitv.core.model.VideoCard

fun mineFocusRoute(state: MineUiState): String {
    // Every tab except Favorites uses the literal folder segment "all", so a folder change does
    // not alter their route.
    val folder = if (state.selectedTab == MineTab.Favorites) state.selectedFavoriteFolderId.toString() else "all"
    return "mine:${state.accountKey}:${state.selectedTab.type}:$folder"
}

fun mineFocusKey(card: VideoCard): String =
    when {
        card.bvid.isNotBlank() -> "bvid:${card.bvid}"
        card.seasonId != null -> "season:${card.seasonId}"
        card.aid > 0L -> "aid:${card.aid}"
        else -> "${card.title}|${card.coverUrl}"
    }

fun mineFocusRestorePlan(
    route: String,
    keys: List<String>,
    memory: FocusMemory?,
    keyboardMode: Boolean,
): MineFocusRestorePlan? {
    if (keys.isEmpty()) return null
    val active = memory?.takeIf { it.route == route }
    // Outside keyboard mode, focus is restored only from memory saved under this same route.
    if (!keyboardMode && active == null) return null
    // The saved item's current position is preferred, then the saved index clamped into range,
    // then 0; a saved index of 12 over five keys gives 4.
    val itemIndex = active?.itemId?.let { keys.indexOf(it) }?.takeIf { it >= 0 }
        ?: active?.index?.coerceIn(0, keys.lastIndex)
        ?: 0
    val anchorIndex = (active?.scrollAnchorIndex ?: if (keyboardMode) itemIndex else 0)
        .coerceIn(0, keys.lastIndex)
    return MineFocusRestorePlan(
        targetIndex = itemIndex,
        targetKey = keys[itemIndex].takeIf { keyboardMode },
        anchorIndex = anchorIndex,
        anchorOffsetPx = if (active?.scrollAnchorIndex != null) active.scrollAnchorOffsetPx.coerceAtLeast(0) else 0,
    )
}

fun mineGridItemCount(state: MineUiState): Int {
    // One cell is added each for the refresh indicator, a refresh error and the load-more footer.
    return state.items.size +
        (if (state.loading && state.items.isNotEmpty()) 1 else 0) +
        (if (state.error?.startsWith("刷新失败") == true) 1 else 0) +
        (if (state.hasMore || state.loadingMore || state.error?.startsWith("追加加载失败") == true) 1 else 0)
}
