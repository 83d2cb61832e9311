/*
 * Shows a season's detail page and restores D-pad focus inside it. The view model loads the season
 * for seasonId. The page then renders one of three states: a loading line, an error column with a
 * retry button, or a focus group that wraps PgcDetailBoxContent. A single effect runs again
 * whenever the lifecycle, window focus, input mode or load state changes. When nothing on the page
 * holds focus, it picks a target: the saved or requested episode through resolvePgcFocusIndex, the
 * retry button, or the primary control. The episode requester map and the last-focused episode id
 * are shared with the content, and the effect reads both.
 */
package com.example.bilitv.feature.detail

import android.content.res.Configuration
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.tvFocusable
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun PgcDetailScreen(
    seasonId: Long,
    epId: Long = 0L,
    viewModel: PgcDetailViewModel = hiltViewModel(),
    onNavigate: (String) -> Unit = {},
) {
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyGridState()
    // Saveable state keyed by seasonId survives recreation but resets when a different season is
    // shown.
    val expanded = rememberSaveable(seasonId) { mutableStateOf(false) }
    val lastFocusedEpisodeId = rememberSaveable(seasonId) { mutableStateOf(0L) }
    // This map is passed to the content as requesters and is not saveable. The effect waits for
    // the target episode's entry to appear in it.
    val episodeRequesters = remember(seasonId) { mutableStateMapOf<Long, FocusRequester>() }
    val retryFocusRequester = remember(seasonId) { FocusRequester() }
    val primaryFocusRequester = remember(seasonId) { FocusRequester() }
    val fallbackFocusRequester = remember(seasonId) { FocusRequester() }
    // This flag is set by onFocusChanged on the page box, so the effect does not take focus away
    // from something the user already holds.
    val pageHasFocus = remember(seasonId) { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val inputMode = LocalInputModeManager.current.inputMode
    val configuration = LocalConfiguration.current
    // On a TV, focus is restored even when the input mode is not Keyboard.
    val isTvDevice = (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION

    // Keyed by seasonId, so navigating to another season loads that season again.
    LaunchedEffect(seasonId) { viewModel.load(seasonId) }

    // Because these keys restart the effect, a run that bails out is retried once resume, window
    // focus or loading completes.
    LaunchedEffect(
        lifecycleState,
        windowFocused,
        inputMode,
        state.loading,
        state.season,
        state.error,
    ) {
        if (!state.loading &&
            windowFocused &&
            lifecycleState == Lifecycle.State.RESUMED &&
            (inputMode == InputMode.Keyboard || isTvDevice)
        ) {
            if (pageHasFocus.value) return@LaunchedEffect
            // Waits one frame so the composition for the new state is laid out before any scroll
            // or focus request.
            withFrameNanos { }
        } else {
            return@LaunchedEffect
        }
        val episodes = state.season?.episodes.orEmpty()
        // The episode path runs when there is a saved episode, or when the list is empty (to reach
        // the retry branch). Otherwise the page scrolls to the top and focuses the primary
        // control, and epId is not used.
        if (episodes.isEmpty() || lastFocusedEpisodeId.value != 0L) {
            // Example: with episode ids [10, 20, 30] and saved id 20, the index is 1 and the grid
            // scrolls to item 2. If the saved id is 99, which is absent, and epId is 30, the index
            // is 2.
            val index = resolvePgcFocusIndex(episodes.map { it.epId }, lastFocusedEpisodeId.value, epId)
            if (index == null) {
                // 没有剧集可聚焦时，把焦点交给重试按钮已绑定的 focusRequester。
                if (state.season != null || state.error != null) retryFocusRequester.requestFocus()
                return@LaunchedEffect
            }
            val targetId = episodes[index].epId
            // The check compares grid item keys with the episode id and scrolls only when the
            // target is off screen.
            if (listState.layoutInfo.visibleItemsInfo.none { it.key == targetId }) {
                // 剧集项前有一个头部项，因此索引加一。
                listState.scrollToItem(index + 1)
                withFrameNanos { }
            }
            // An episode registers its requester only after it is composed, so this waits up to
            // two seconds for it. On timeout the result is null and focus is left unchanged.
            val requester = withTimeoutOrNull(2_000) {
                snapshotFlow { episodeRequesters[targetId] }.filterNotNull().first()
            }
            requester?.requestFocus()
        } else {
            // With no saved episode, the list scrolls back to its header before the primary
            // control is focused.
            listState.scrollToItem(0)
            withFrameNanos { }
            primaryFocusRequester.requestFocus()
        }
    }

    // The loading text replaces the page only before any season exists, so a reload keeps the
    // current content on screen.
    if (state.loading && state.season == null) {
        Text(
            "\u52a0\u8f7d\u5f71\u89c6\u4fe1\u606f\u2026",
            modifier = Modifier.padding(24.dp),
            color = BiliColors.textSecondary,
        )
        return
    }

    val season = state.season
    if (season == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                state.error ?: "\u5f71\u89c6\u4fe1\u606f\u6682\u4e0d\u53ef\u7528",
                color = BiliColors.textSecondary,
            )
            Spacer(Modifier.height(12.dp))
            val source = remember { MutableInteractionSource() }
            // The retry button is bound to retryFocusRequester so the effect can focus it, and
            // clicking it calls viewModel.retry().
            Text(
                "\u91cd\u8bd5",
                modifier = Modifier
                    .focusRequester(retryFocusRequester)
                    .tvFocusable(source, onClick = { viewModel.retry() })
                    .padding(12.dp),
                color = BiliColors.accentPink,
            )
        }
        return
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onFocusChanged { pageHasFocus.value = it.hasFocus }
            .focusGroup(),
    ) {
        // PgcDetailBoxContent returns a lambda, which is invoked here with the BoxWithConstraints
        // scope as its receiver.
        PgcDetailBoxContent(
            listState = listState,
            season = season,
            requestedEpId = epId,
            playFocus = primaryFocusRequester,
            infoFocus = fallbackFocusRequester,
            onNavigate = onNavigate,
            seasonId = seasonId,
            expandedInfo = expanded,
            requesters = episodeRequesters,
            lastEpisodeId = lastFocusedEpisodeId,
            retryFocus = retryFocusRequester,
            viewModel = viewModel,
        )(this)
    }
}

// 优先上次聚焦的剧集，其次请求的剧集，否则第一集；列表为空时返回 null。
internal fun resolvePgcFocusIndex(ids: List<Long>, savedId: Long, requestedId: Long): Int? =
    if (ids.isEmpty()) null else ids.indexOf(savedId).takeIf { it >= 0 }
        ?: ids.indexOf(requestedId).takeIf { it >= 0 }
        ?: 0
