/*
 * Renders one home-feed section as a bold title followed by a grid of video cards, four to a row.
 * Each card remembers a FocusRequester tied to its video's bvid and registers it in the shared
 * focusRequesters map while the card is composed, so other code holding the map can move focus
 * back to that card. Clicks go through FeedCardClick, focus changes through FeedCardFocusMemory
 * along with the card's section-wide index and the feed's list state, and long presses open a
 * detail route when one can be derived.
 */
package com.example.bilitv.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.model.HomeSection
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.VideoGridCard
import com.example.bilitv.core.ui.forceVideoDetailRoute
import com.example.bilitv.core.ui.videoCardDetailRoute

@Composable
internal fun HomeSectionItem(
    section: HomeSection,
    focusRoute: String,
    feedListState: LazyListState,
    viewModel: HomeViewModel,
    onNavigate: (String) -> Unit,
    focusRequesters: SnapshotStateMap<String, FocusRequester>,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = section.title,
            color = BiliColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 6.dp),
        )
        Spacer(Modifier.height(6.dp))
        // Lay the section's videos out in rows of four cards.
        val chunkedItems = section.items.withIndex().toList().chunked(4)
        chunkedItems.forEach { rowVideos ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowVideos.forEach { indexedVideo ->
                        val index = indexedVideo.index
                        val video = indexedVideo.value
                        // Keying remember on bvid gives a fresh requester whenever a different
                        // video takes this slot.
                        val focusRequester = remember(video.bvid) { FocusRequester() }
                        // The key joins section id and bvid, so the same video in two sections
                        // keeps two separate entries.
                        val requestFocusKey = "${section.id}:${video.bvid}"
                        // Register the card's requester so focus can be restored to it later.
                        DisposableEffect(video.bvid, focusRequester) {
                            focusRequesters[requestFocusKey] = focusRequester
                            onDispose {
                                // The identity check stops this card from removing an entry that
                                // another card with the same key has already overwritten, such as
                                // a duplicate bvid in one section or a newer requester registered
                                // before this one is disposed.
                                if (focusRequesters[requestFocusKey] === focusRequester) {
                                    focusRequesters.remove(requestFocusKey)
                                }
                            }
                        }
                        // This is null when videoCardDetailRoute yields no route, and then the
                        // card gets no long-click handler.
                        val detailRoute = videoCardDetailRoute(video)?.let(::forceVideoDetailRoute)
                        // Each press builds a new FeedCardClick and calls it at once; the
                        // long-click lambda is remembered per navigate callback and route, so it
                        // stays the same object across recompositions.
                        VideoGridCard(
                            title = video.title,
                            ownerName = video.ownerName,
                            coverUrl = video.coverUrl,
                            viewCount = video.viewCount,
                            onClick = {
                                FeedCardClick(viewModel, video, onNavigate)()
                            },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusRequester)
                                .onFocusChanged(FeedCardFocusMemory(focusRoute, section, video, index, feedListState)),
                            publishedAtEpochSeconds = video.publishedAtEpochSeconds,
                            duration = video.duration,
                            onLongClick = detailRoute?.let { route ->
                                remember(onNavigate, route) {
                                    { onNavigate(route) }
                                }
                            },
                        )
                    }
                    // Pad short rows so every card keeps the same width.
                    repeat(4 - rowVideos.size) {
                        // A row of 2 cards gets 2 spacers, so each of the 4 weighted slots takes a
                        // quarter of the width, just as in a full row.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
