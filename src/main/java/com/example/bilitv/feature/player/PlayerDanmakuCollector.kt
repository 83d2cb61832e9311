/*
 * Publishes each emitted danmaku list, narrowed by visibleDanmaku, into the overlay state and
 * leaves the overlay's other fields as they were.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.danmaku.ActiveDanmaku
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerDanmakuCollector(
    private val viewModel: PlayerViewModel,
) : FlowCollector<List<ActiveDanmaku>> {
    override suspend fun emit(value: List<ActiveDanmaku>) {
        viewModel._danmakuOverlayState.value = viewModel._danmakuOverlayState.value.copy(
            activeDanmaku = viewModel.visibleDanmaku(value)
        )
    }
}
