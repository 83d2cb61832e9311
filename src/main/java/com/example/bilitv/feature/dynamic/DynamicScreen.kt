/*
 * Shows the feed of videos from followed uploaders for a TV app. When logged out it shows a
 * centered login prompt; when logged in it hands the UI state, the grid state, keyed focus
 * requesters and interaction sources to DynamicScreenContent. State comes from
 * DynamicViewModel.uiState, and user intents go back through dispatch: Enter once, Refresh when
 * topRefreshSeq rises, and Login. Focus is restored per route string: the saved focus memory is
 * read, the code waits for the grid layout, then scrolls and requests focus. Two helpers draw the
 * link to the selected uploader's space and one row of the following list.
 */
package com.example.bilitv.feature.dynamic

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.bilitv.core.ui.BiliAsyncImage
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.creatorSpaceRoute
import com.example.bilitv.core.ui.FocusMemoryStore
import com.example.bilitv.core.ui.rememberManualAppendFocus
import com.example.bilitv.core.ui.requestFocusWhenAvailable
import com.example.bilitv.core.ui.restoreFocusScroll
import com.example.bilitv.core.ui.tvFocusable
import kotlinx.coroutines.flow.first

@Composable
fun DynamicScreen(
    viewModel: DynamicViewModel = hiltViewModel(),
    topRefreshSeq: Int = 0,
    onNavigate: (String) -> Unit = {},
) {
    val state = viewModel.uiState.collectAsState()
    val gridState = rememberLazyGridState()
    // Maps an item key to its FocusRequester. It is filled by the content composable and read
    // here, so focus can be requested by key for both restore and append.
    val focusRequesters = remember { mutableStateMapOf<String, FocusRequester>() }
    // These interaction sources are remembered at screen level, so they outlive recompositions of
    // DynamicScreenContent, which receives them below.
    val followingInteraction = remember { MutableInteractionSource() }
    val followingDropdownInteraction = remember { MutableInteractionSource() }
    val headerInteraction = remember { MutableInteractionSource() }
    val selectedUpSpaceInteraction = remember { MutableInteractionSource() }
    // Each account and selected-uploader pair gets its own focus memory slot. For example, account
    // "a1" with mid 42 gives "dynamic:a1:42", and changing either value restarts the restore
    // effect below.
    val focusRoute = "dynamic:${state.value.accountKey}:${state.value.selectedUpMid}"
    // Items whose upSpaceVideoKey is null are dropped, so this list can be shorter than items.
    val currentKeys = state.value.items.mapNotNull(::upSpaceVideoKey)
    // Grid index is item index plus one, the same shift used by restoreFocusScroll below. With 20
    // previous items it scrolls to grid index 21, where the first appended item sits. The lambda
    // is re-created only when gridState changes.
    val appendFocus =
        remember<suspend (String, Int) -> Unit>(gridState) {
            { focusKey, previousCount ->
                gridState.scrollToItem(index = previousCount + 1)
                // Waits one frame so the scrolled-to item is composed before its requester is
                // asked for focus.
                withFrameNanos {}
                focusRequesters.requestFocusWhenAvailable(focusKey)
            }
        }
    val manualAppendFocus =
        rememberManualAppendFocus(
            route = focusRoute,
            keys = currentKeys,
            isLoading = state.value.loadingMore,
            onNewItem = appendFocus,
        )

    // The effect is keyed on the emptiness flag rather than the list, so appending more items does
    // not rerun the restore. It reruns only on a route change or an empty/non-empty switch.
    LaunchedEffect(focusRoute, state.value.items.isNotEmpty()) {
        if (state.value.items.isEmpty()) return@LaunchedEffect
        val memory = FocusMemoryStore.get(focusRoute)
        // Clamps a stale index into range. A saved index of 30 with 10 items becomes 9.
        val savedIndex = memory?.index?.coerceIn(0, state.value.items.lastIndex)
        // The saved id may match either the item key or the bvid. Blank ids are ignored, and a
        // miss (-1) becomes null, so the code falls back to the saved index.
        val savedItemIndex =
            memory?.itemId?.takeIf { it.isNotBlank() }?.let { itemId ->
                state.value.items
                    .indexOfFirst { upSpaceVideoKey(it) == itemId || it.bvid == itemId }
                    .takeIf { it >= 0 }
            }
        // Prefer the remembered item, then the remembered position, then the first item.
        val targetIndex = savedItemIndex ?: savedIndex ?: 0
        // If the target item has no key, it cannot be focused, so nothing is restored.
        val targetKey = upSpaceVideoKey(state.value.items[targetIndex]) ?: return@LaunchedEffect
        // Suspends until the grid has laid out at least as many entries as there are items, so the
        // scroll below never targets an index the grid lacks yet.
        snapshotFlow { gridState.layoutInfo.totalItemsCount }.first { it >= state.value.items.size }
        gridState.restoreFocusScroll(
            memory?.scrollAnchorIndex,
            memory?.scrollAnchorOffsetPx ?: 0,
            targetIndex + 1,
            targetKey,
        )
        // Requesting focus before the target is visible would find no attached requester, so this
        // waits until the key appears in the visible items.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.any { it.key == targetKey } }.first { it }
        focusRequesters.requestFocusWhenAvailable(targetKey)
    }

    LaunchedEffect(Unit) {
        viewModel.dispatch(DynamicAction.Enter)
    }
    // 0 is the initial value and triggers nothing. Each change to a positive value runs Refresh
    // once; recomposing with the same value does not rerun it.
    LaunchedEffect(topRefreshSeq) {
        if (topRefreshSeq > 0) {
            viewModel.dispatch(DynamicAction.Refresh)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (!state.value.isLoggedIn) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "登录后查看关注视频动态",
                    color = BiliColors.textSecondary,
                    fontSize = 16.sp,
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "点击登录",
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(BiliColors.cardRaised)
                            .tvFocusable(
                                interactionSource = remember { MutableInteractionSource() },
                                onClick = {
                                    viewModel.dispatch(DynamicAction.Login)
                                    onNavigate("login")
                                },
                                16.dp,
                            ).padding(horizontal = 24.dp, vertical = 8.dp),
                    color = BiliColors.accentPink,
                    fontSize = 14.sp,
                )
            }
        } else {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // DynamicScreenContent returns a function that is invoked at once with this
                // BoxWithConstraints scope as its receiver.
                DynamicScreenContent(
                    uiState = state,
                    viewModel = viewModel,
                    gridState = gridState,
                    spaceInteractionSource = selectedUpSpaceInteraction,
                    onNavigate = onNavigate,
                    upsRetryInteractionSource = followingInteraction,
                    focusRoute = focusRoute,
                    appendFocus = manualAppendFocus,
                    appendKeys = currentKeys,
                    contentRetryInteractionSource = headerInteraction,
                    emptyLoadInteractionSource = followingDropdownInteraction,
                    focusRequesters = focusRequesters,
                )(this)
            }
        }
    }
}

/**
 * Renders nothing when no uploader is selected (mid <= 0). Name and face come from followingUps
 * and fall back to empty strings if the selected mid is not in that list. creatorSpaceRoute may
 * return null, and then a click does nothing.
 */
@Composable
internal fun SelectedUpSpaceButton(
    state: DynamicUiState,
    interactionSource: MutableInteractionSource,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (state.selectedUpMid <= 0) return

    val selectedUp = state.followingUps.firstOrNull { it.mid == state.selectedUpMid }

    Text(
        text = "查看 UP 空间",
        modifier =
            modifier
                .tvFocusable(
                    interactionSource = interactionSource,
                    onClick = {
                        creatorSpaceRoute(
                            mid = state.selectedUpMid,
                            name = selectedUp?.name.orEmpty(),
                            faceUrl = selectedUp?.face.orEmpty(),
                        )?.let(onNavigate)
                    },
                    6.dp,
                ).padding(horizontal = 4.dp, vertical = 10.dp),
        color = BiliColors.accentPink,
        fontSize = 14.sp,
    )
}

/**
 * One row of the following list: an avatar or placeholder icon, then the name. A selected row gets
 * the cardFocused background and primary text colour. Each row remembers its own interaction
 * source, so focus state is not shared between rows.
 */
@Composable
internal fun FollowingUpItem(
    name: String,
    onClick: () -> Unit,
    face: String = "",
    selected: Boolean = false,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        modifier =
            modifier
                .background(
                    if (selected) {
                        BiliColors.cardFocused
                    } else {
                        Color.Transparent
                    },
                ).tvFocusable(
                    interactionSource = interactionSource,
                    onClick = onClick,
                    6.dp,
                    false,
                ).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A blank face URL falls back to the Person icon at the same 28dp size, so names stay
        // aligned.
        if (face.isNotBlank()) {
            BiliAsyncImage(
                url = face,
                contentDescription = name,
                modifier =
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape),
                contentScale = ContentScale.Crop,
                28.dp,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = BiliColors.textSecondary,
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives the name all remaining width, and long names are cut to one line with
        // an ellipsis.
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = if (selected) BiliColors.textPrimary else BiliColors.textSecondary,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
