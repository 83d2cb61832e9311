/*
 * Draws the live player screen inside a box whose size limits are known. It stacks a video surface
 * fitted to the stream, an optional danmaku overlay of the same size and place, a room title bar,
 * a loading or error panel, and either the bottom control bar or an opening hint, with the
 * settings side panel on top. Every piece of state comes in as a State holder owned by the caller.
 * This code reads uiState, writes focus, navigation and revision holders, and passes actions to
 * the view model or to openSettings, activate and closeSettings. While navigation is non-null, the
 * loading, error, control and hint layers are hidden, and only the video, title and settings panel
 * remain.
 */
package com.example.bilitv.feature.live

import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.bilitv.core.danmaku.DanmakuOverlayView
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Each MutableState parameter is shared with the caller, so writes here, such as focus index or
 * navigation, are seen by key handling outside this function; rows is passed unchanged to the
 * settings panel.
 */
@Composable
internal fun BoxWithConstraintsScope.LivePlayerBoxContent(
    viewModel: LivePlayerViewModel,
    uiState: State<LivePlayerUiState>,
    navigation: MutableState<LiveSettingsNavigation?>,
    controlFocus: MutableIntState,
    textureRef: MutableState<TextureView?>,
    interactionRevision: MutableIntState,
    controlsBeforeSettings: MutableState<Boolean>,
    controlFocusBeforeSettings: MutableIntState,
    showOpeningHint: MutableState<Boolean>,
    rows: List<LiveSettingsRow>
) {
    // The returned pair is read as width then height, and both the video and the danmaku layer use
    // that size with centre alignment so comments line up with the picture.
    val videoFrame = fitLiveVideoFrame(
        availableWidth = maxWidth,
        availableHeight = maxHeight,
        containerAspect = uiState.value.liveAspectRatio,
        videoAspect = uiState.value.sourceVideoAspectRatio
    )
    val videoWidth = videoFrame.first
    val videoHeight = videoFrame.second
    // The factory runs only when the view is first created, so the texture is stored in textureRef
    // and bound to the view model once per view instance, not on every recomposition.
    AndroidView(factory = { context ->
        TextureView(context).also { textureView ->
            textureRef.value = textureView
            viewModel.bindTextureView(textureView)
        }
    }, modifier = Modifier.size(videoWidth, videoHeight).align(Alignment.Center))
    // The overlay view exists only while danmaku is enabled; switching it off drops the view, and
    // switching back on builds a fresh one. The update block reapplies style and the current
    // comment list each time the state it reads changes, with size and speed scales fixed at 1.0.
    if (uiState.value.danmakuEnabled) {
        AndroidView(factory = { context ->
            DanmakuOverlayView(context)
        }, modifier = Modifier.size(videoWidth, videoHeight).align(Alignment.Center), update = { overlay ->
            overlay.setStyle(
                alpha = uiState.value.danmakuOpacity,
                sizeScale = 1.0f,
                laneCount = uiState.value.danmakuLaneCount,
                speedScale = 1.0f,
                screenAreaPercent = uiState.value.danmakuScreenAreaPercent,
                lowPowerMode = uiState.value.danmakuLowPowerMode,
                outlineEnabled = uiState.value.danmakuOutlineEnabled
            )
            overlay.setRealtimeDanmaku(uiState.value.activeDanmaku)
        })
    }
    val roomTitle = uiState.value.roomTitle
    // A blank room title falls back to a fixed label, so the bar never shows only the prefix.
    Text(text = "LIVE  " + roomTitle.ifBlank { "直播房间" }, color = Color.White, fontSize = 20.sp, maxLines = 1, modifier = Modifier.align(Alignment.TopStart).background(Color(color = 0x99000000)).padding(horizontal = 24.dp, vertical = 16.dp))
    // The error message takes priority over the loading text, and the retry button and key hints
    // appear only once loading has stopped; with loading true and an error set, just the error
    // text shows.
    if (navigation.value == null && (uiState.value.loading || uiState.value.error != null)) {
        Column(modifier = Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = uiState.value.error ?: "直播加载中…", color = Color.White, fontSize = 22.sp)
            if (!uiState.value.loading) {
                Text(text = "确认键 · 重新连接", color = Color.White, fontSize = 20.sp, modifier = Modifier.padding(top = 20.dp).border(width = 2.dp, color = Color.White, shape = RoundedCornerShape(8.dp)).clickable(onClick = {
                    viewModel.dispatch(LivePlayerAction.Retry)
                }).padding(horizontal = 24.dp, vertical = 16.dp))
                Text(text = "菜单键 · 直播设置     返回键 · 退出", color = Color(color = 0xFFB8BAC5), fontSize = 16.sp, modifier = Modifier.padding(top = 16.dp))
            }
        }
    }
    // The control bar needs no error; the hint branch runs only when the bar is hidden, loading
    // has finished and showOpeningHint is still true.
    if (navigation.value == null && uiState.value.error == null && uiState.value.controlsVisible) {
        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(color = 0xC9000000)).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.Top) {
                // Focus is moved to the pressed button before the action is dispatched, and
                // interactionRevision is bumped after each play or pause.
                LiveControlButton(icon = if (uiState.value.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, label = if (uiState.value.playing) "暂停" else "播放", selected = controlFocus.intValue == 0, onClick = {
                    controlFocus.intValue = 0
                    viewModel.dispatch(LivePlayerAction.TogglePlayPause)
                    interactionRevision.intValue = interactionRevision.intValue + 1
                })
                // openSettings receives the live focus and controls holders along with navigation,
                // rather than copies of their values.
                LiveControlButton(icon = Icons.Filled.Settings, label = "直播设置", selected = controlFocus.intValue == 1, onClick = {
                    controlFocus.intValue = 1
                    openSettings(viewModel, navigation, uiState, controlsBeforeSettings, controlFocus, controlFocusBeforeSettings)
                })
            }
            Text(text = "左右选择  ·  确认执行  ·  上键设置  ·  返回收起", color = Color(color = 0xFFB8BAC5), fontSize = 16.sp, modifier = Modifier.padding(top = 16.dp))
        }
    } else if (navigation.value == null && uiState.value.error == null && !uiState.value.loading && showOpeningHint.value) {
        Text(text = "确认键 · 显示控制栏     菜单键 · 直播设置", color = Color(color = 0xFFB8BAC5), fontSize = 16.sp, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp).clickable(onClick = {
            openSettings(viewModel, navigation, uiState, controlsBeforeSettings, controlFocus, controlFocusBeforeSettings)
        }))
    }
    // Navigation is read once so the panel and its callbacks share one non-null value; onActivate
    // first refocuses it on the chosen row, then calls activate. With the width rule below, a
    // 1280dp box gives a 486.4dp panel, and a 600dp box gives 228dp, raised to 320dp.
    val activeNavigation = navigation.value
    if (activeNavigation != null) {
        // Settings panel: 38% of the width, kept between 320dp and 520dp and never wider than the screen.
        LiveSettingsOverlay(navigation = activeNavigation, rows = rows, state = uiState.value, modifier = Modifier.align(Alignment.CenterEnd).width((maxWidth * 0.38f).coerceIn(320.dp, 520.dp).coerceAtMost(maxWidth)).fillMaxHeight(), onActivate = { row ->
            navigation.value = activeNavigation.focus(row.id)
            activate(navigation, viewModel, controlFocusBeforeSettings, controlFocus, controlsBeforeSettings, interactionRevision, uiState, row)
        }, onClose = {
            closeSettings(viewModel, navigation, controlFocusBeforeSettings, controlFocus, controlsBeforeSettings, interactionRevision)
        })
    }
}
