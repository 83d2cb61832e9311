/*
 * Feeds every video input format the session emits to a PreparePlayerFormatCollector, suspending
 * while collecting.
 */
package com.example.bilitv.feature.live

import com.example.bilitv.core.player.PlaybackSession

suspend fun preparePlayerFormatCollection(viewModel: LivePlayerViewModel, player: PlaybackSession) {
    player.videoInputFormat.collect(PreparePlayerFormatCollector(viewModel, player))
}
