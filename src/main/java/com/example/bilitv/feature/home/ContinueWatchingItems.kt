/*
 * Turns continue-watching candidates into display items, fetching metadata concurrently within the
 * receiver scope. Seasons for Pgc targets are fetched first and all awaited before any item is
 * built. Then each candidate resolves in its own async block. Failed fetches become null and
 * degrade to placeholder values instead of failing the list, and awaitAll keeps the result in
 * candidate order.
 */
package com.example.bilitv.feature.home

import com.example.bilitv.core.model.PlaybackCheckpoint
import com.example.bilitv.core.model.VideoCard
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.buildContinueWatchingItems(
    candidates: List<Pair<PlaybackCheckpoint, ContinueWatchingTarget>>,
    viewModel: HomeViewModel
): List<ContinueWatchingItem> {
    // Each season is requested once, however many candidates point to it.
    val seasonRequests = candidates
        .mapNotNull { (_, target) -> (target as? ContinueWatchingTarget.Pgc)?.seasonId }
        .distinct()
        .associateWith { seasonId ->
            async {
                try {
                    viewModel.videoRepository.getPgcSeason(seasonId)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the scope still cancels normally; any other
                    // failure leaves this season as null.
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
        }
    // Waiting here means the per-candidate blocks read a plain map, where a failed season is
    // simply a null entry.
    val seasons = seasonRequests.mapValues { it.value.await() }

    return candidates.map { (checkpoint, target) ->
        async {
            ContinueWatchingItem(checkpoint, target, when (target) {
                is ContinueWatchingTarget.Ugc -> {
                    val detail = try {
                        viewModel.videoRepository.getDetail(target.bvid)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    // A failed or missing detail still yields a card: the title falls back to the
                    // bvid, and the counts and duration to zero.
                    VideoCard(
                        bvid = target.bvid,
                        title = detail?.title?.takeIf { it.isNotBlank() } ?: target.bvid,
                        coverUrl = detail?.coverUrl.orEmpty(),
                        duration = detail?.duration ?: 0L,
                        viewCount = detail?.viewCount ?: 0L,
                        ownerName = detail?.ownerName.orEmpty()
                    )
                }
                is ContinueWatchingTarget.Pgc -> {
                    val season = seasons[target.seasonId]
                    // A season that loaded but lacks this epId is handled the same as a failed
                    // season fetch.
                    val episode = season?.episodes?.firstOrNull { it.epId == target.epId }
                    if (season != null && episode != null) {
                        // The title joins the non-blank parts of indexShow and title, so "3" and
                        // "Finale" give "3 Finale"; if both are blank, a label built from epId is
                        // used, and a blank episode cover falls back to the season cover.
                        VideoCard(
                            bvid = "",
                            title = listOf(episode.indexShow, episode.title)
                                .filter { it.isNotBlank() }
                                .joinToString(" ")
                                .ifBlank { "番剧 EP${target.epId}" },
                            coverUrl = episode.coverUrl.ifBlank { season.coverUrl },
                            duration = episode.duration,
                            viewCount = 0L,
                            ownerName = season.title,
                            seasonId = target.seasonId
                        )
                    } else {
                        // Used when the season is null or the episode was not found.
                        with(viewModel) { checkpoint.fallbackVideo(target) }
                    }
                }
            })
        }
    }.awaitAll()
}
