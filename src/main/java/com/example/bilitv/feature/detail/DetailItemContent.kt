/*
 * Draws one list item of the detail screen: a 16:9 player frame that shows the video cover with a
 * Play button centred on it. The frame width comes from DetailLayoutPolicy, using both the width
 * passed in and the width measured by BoxWithConstraints. Pressing Play dispatches
 * DetailAction.Play to the view model. It then navigates to a player route built from the video's
 * bvid and its first page's cid. When the button gains focus it clears the shared
 * focusedRelatedKey state, and playFocus lets other code move focus onto the button.
 */
package com.example.bilitv.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.bilitv.core.model.VideoDetail
import com.example.bilitv.core.ui.BiliAsyncImage
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.tvFocusable

import kotlin.collections.firstOrNull

/**
 * Holds everything the item needs, so the composable can be called like a function from a lazy
 * list item; the LazyItemScope argument is not read.
 */
internal class DetailItemContent(
    private val availableWidth: Dp,
    private val sideBySide: Boolean,
    private val detail: VideoDetail,
    private val playFocus: FocusRequester,
    private val focusedRelatedKey: MutableState<String?>,
    private val viewModel: DetailViewModel,
    private val navigateWithFocus: (String) -> Unit,
    private val bvid: String
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Computed inside BoxWithConstraints, so maxWidth here is this item's measured width,
            // not the availableWidth passed to the constructor.
            val frameWidth = DetailLayoutPolicy.playerFrameWidth(availableWidth, maxWidth, sideBySide)
            androidx.compose.foundation.layout
                .Box(
                    modifier =
                        Modifier
                            .width(frameWidth)
                            .aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(BiliColors.surfaceDeep),
                    contentAlignment = Alignment.Center,
                ) {
                    // A blank cover URL leaves only the surfaceDeep background behind the button.
                    if (detail.coverUrl.isNotBlank()) {
                        BiliAsyncImage(
                            url = detail.coverUrl,
                            contentDescription = detail.title,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                            targetWidth = frameWidth,
                        )
                    }
                    // When this column gains focus, focusedRelatedKey is set to null, so no
                    // related item stays marked as focused while Play holds focus.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier =
                            Modifier
                                .focusRequester(playFocus)
                                .onFocusChanged { if (it.isFocused) focusedRelatedKey.value = null }
                                .clip(RoundedCornerShape(24.dp))
                                .background(Color(0x99000000))
                                .tvFocusable(
                                    remember { MutableInteractionSource() },
                                    {
                                        // The action is dispatched before navigation, so the view
                                        // model receives Play before the route changes.
                                        viewModel.dispatch(DetailAction.Play)
                                        // Falls back to the constructor's bvid when the detail's
                                        // own bvid is blank; for example, an empty detail.bvid
                                        // with bvid "BV1x" yields "BV1x".
                                        val targetBvid = detail.bvid.ifBlank { bvid }
                                        // A detail with no pages gives cid 0, so the route becomes
                                        // player/<bvid>/0.
                                        val targetCid = detail.pages.firstOrNull()?.cid ?: 0L
                                        navigateWithFocus("player/$targetBvid/$targetCid")
                                    },
                                    24.dp,
                                ).padding(horizontal = 32.dp, vertical = 12.dp),
                    ) {
                        Icon(
                            Icons.Filled.PlayArrow,
                            contentDescription = "播放",
                            modifier = Modifier.size(48.dp),
                            tint = BiliColors.accentPink,
                        )
                        // The label repeats the icon's content description.
                        Text(text = "播放", color = BiliColors.accentPink, fontSize = 18.sp)
                    }
                }
        }
    }
}
