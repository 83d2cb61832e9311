/*
 * Renders a vertical TV navigation rail that switches between a narrow icon-only width and a wider
 * labelled width depending on `expanded`. TvSidebar stacks a focusable login row, one NavItem per
 * entry in `items`, a flexible spacer, and a fixed settings entry at the bottom. Each row keeps
 * its own MutableInteractionSource, so D-pad focus drives that row's border and background, while
 * selection comes from comparing ids with `selectedId`. Clicks are only reported upward through
 * callbacks, and the sidebar holds no selection state of its own.
 */
package com.example.bilitv.core.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * The "dynamic" entry passes a null icon because NavItem matches that id and draws WindmillIcon
 * instead; renaming the id would leave the row without any icon.
 */
val defaultSidebarItems = listOf(
    SidebarItem("home", "首页", Icons.Filled.Home, "home"),
    SidebarItem("video", "影视", Icons.Filled.Movie, "category/13"),
    SidebarItem("live", "直播", Icons.Filled.Videocam, "live"),
    SidebarItem("dynamic", "动态", null, "dynamic"),
    SidebarItem("mine", "我的", Icons.Filled.Person, "mine/history"),
    SidebarItem("search", "搜索", Icons.Filled.Search, "search")
)

/**
 * Stateless: the caller owns expanded, selectedId and the login data, and must pass new values
 * after a callback for the highlight to move. Items sharing an id would all appear selected
 * together.
 */
@Composable
fun TvSidebar(
    expanded: Boolean,
    selectedId: String,
    loggedIn: Boolean,
    userName: String?,
    avatarUrl: String?,
    onLoginClick: () -> Unit,
    items: List<SidebarItem> = defaultSidebarItems,
    onItemSelected: (SidebarItem) -> Unit,
    onSettingsClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The width jumps between the two values with no animation.
    val width = if (expanded) 132.dp else 54.dp
    Column(
        modifier = modifier
            .width(width)
            .fillMaxHeight()
            .background(BiliColors.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (expanded) Alignment.Start else Alignment.CenterHorizontally
    ) {
        // Avatar / identity
        val loginInteraction = remember { MutableInteractionSource() }
        // The same interaction source is passed to both clickable and focusable, so focus reported
        // here is the focus of this whole row.
        val loginFocused by loginInteraction.collectIsFocusedAsState()
        // Modifier order matters here. The outer padding keeps the focus border inset from the
        // rail edge, and clip comes before background so the highlight follows the rounded shape.
        // The inner padding after focusable spaces the content inside the highlighted area.
        // `indication = null` removes the default press feedback, leaving the border as the only
        // visual cue.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (expanded) 10.dp else 6.dp, vertical = 10.dp)
                .clip(RoundedCornerShape(if (expanded) 10.dp else 20.dp))
                .border(
                    width = if (loginFocused) TvFocus.BorderWidth else 0.dp,
                    color = if (loginFocused) TvFocus.BorderColor else Color.Transparent,
                    shape = RoundedCornerShape(if (expanded) 10.dp else 20.dp)
                )
                .background(if (loginFocused) BiliColors.brandDim else Color.Transparent)
                .clickable(interactionSource = loginInteraction, indication = null) { onLoginClick() }
                .focusable(interactionSource = loginInteraction)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = if (expanded) Arrangement.Start else Arrangement.Center
        ) {
            // Avatar
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(BiliColors.brandDim),
                contentAlignment = Alignment.Center
            ) {
                // The remote avatar is loaded only when the user is logged in and the URL is
                // non-blank. A null or blank URL falls back to the Person icon even for a
                // logged-in user.
                if (loggedIn && !avatarUrl.isNullOrBlank()) {
                    BiliAsyncImage(
                        url = avatarUrl,
                        contentDescription = userName ?: "头像",
                        modifier = Modifier.size(32.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                        targetWidth = 32.dp
                    )
                } else {
                    // The tint separates the two fallback cases: brand red when logged in without
                    // an avatar, and the plain sidebar text colour when logged out.
                    Icon(
                        imageVector = Icons.Filled.Person,
                        contentDescription = if (loggedIn) userName ?: "用户" else "登录",
                        modifier = Modifier.size(24.dp),
                        tint = if (loggedIn) BiliColors.brandRed else BiliColors.sidebarText
                    )
                }
            }

            // The name appears only in expanded mode. `maxLines = 1` stops a long user name from
            // making the row taller.
            if (expanded) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (loggedIn) userName ?: "用户" else "点击登录",
                    color = if (loggedIn) BiliColors.brandRed else BiliColors.sidebarText,
                    fontSize = 13.sp,
                    maxLines = 1
                )
            }
        }

        Spacer(Modifier.height(4.dp))

        // Nav items, keyed by id
        for (item in items) {
            // Keying by id ties each NavItem's remembered interaction source to its entry.
            // Reordering or inserting items then keeps focus state with the right item instead of
            // with the position.
            key(item.id) {
                NavItem(
                    item = item,
                    expanded = expanded,
                    selected = item.id == selectedId,
                    onClick = { onItemSelected(item) }
                )
            }
        }

        // Takes all leftover column height so the settings entry sits at the bottom. If the items
        // already fill the height, this spacer gets nothing.
        Spacer(Modifier.weight(1f))

        // Settings at bottom
        val settingsItem = SidebarItem("settings", "设置", Icons.Filled.Settings, "settings")
        // Settings lives outside `items`, so callers cannot remove it through that parameter. It
        // is selected when selectedId is "settings", and its clicks go to onSettingsClick rather
        // than onItemSelected.
        NavItem(
            item = settingsItem,
            expanded = expanded,
            selected = selectedId == "settings",
            onClick = { onSettingsClick() }
        )
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Selection and focus share the same background and icon tint, but only focus adds the border and
 * only selection bolds the label. Example: selected but unfocused gives a dim brand background, a
 * red icon and a bold red label with no border.
 */
@Composable
private fun NavItem(
    item: SidebarItem,
    expanded: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val bgColor = if (selected || focused) BiliColors.brandDim else Color.Transparent
    val iconColor = if (selected || focused) BiliColors.brandRed else BiliColors.sidebarText

    // When collapsed, the inner horizontal padding is 0 and the content is centred, so the 24dp
    // icon sits in the middle of the narrow rail.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (expanded) 10.dp else 6.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(
                width = if (focused) TvFocus.BorderWidth else 0.dp,
                color = if (focused) TvFocus.BorderColor else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            )
            .background(bgColor)
            .clickable(interactionSource = interactionSource, indication = null) { onClick() }
            .focusable(interactionSource = interactionSource)
            .padding(horizontal = if (expanded) 10.dp else 0.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (expanded) Arrangement.Start else Arrangement.Center
    ) {
        // The choice is made on the id, not on whether icon is null, so the "dynamic" row gets the
        // canvas icon even if a vector icon were supplied.
        if (item.id == "dynamic") {
            WindmillIcon(
                color = iconColor,
                label = item.label,
                modifier = Modifier.size(24.dp)
            )
        } else {
            // Any other item with a null icon draws nothing here, so in collapsed mode its row
            // shows only padding.
            item.icon?.let { iconVector ->
                Icon(
                    imageVector = iconVector,
                    contentDescription = item.label,
                    modifier = Modifier.size(24.dp),
                    tint = iconColor
                )
            }
        }

        if (expanded) {
            Spacer(Modifier.width(10.dp))
            // The label colour follows selection only, unlike the icon, which also turns red on
            // focus.
            Text(
                text = item.label,
                color = if (selected) BiliColors.brandRed else BiliColors.sidebarText,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

/**
 * Canvas exposes no accessibility text by itself, so the label is attached through semantics to
 * keep the row readable by screen readers.
 */
@Composable
private fun WindmillIcon(
    color: Color,
    label: String,
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier.semantics { contentDescription = label }
    ) {
        // The path coordinates are on a 24-unit grid and are scaled to the canvas. Example: 24.dp
        // at density 2.0 gives a 48px canvas and scale 2, so x = 11.8 maps to 23.6px. A non-square
        // modifier would stretch the two axes independently.
        val scaleX = size.width / 24f
        val scaleY = size.height / 24f
        // Each moveTo opens a new subpath near the centre, and the third cubicTo of that group
        // returns to the same point, so the path forms four separate closed lobes.
        val scaledPath = Path().apply {
            moveTo(11.8f * scaleX, 11.7f * scaleY)
            cubicTo(9.9f * scaleX, 10.8f * scaleY, 6.1f * scaleX, 10.6f * scaleY, 4.8f * scaleX, 8.7f * scaleY)
            cubicTo(3.2f * scaleX, 6.4f * scaleY, 5.2f * scaleX, 3.8f * scaleY, 7.8f * scaleX, 4.1f * scaleY)
            cubicTo(10.2f * scaleX, 4.4f * scaleY, 10.8f * scaleX, 8.5f * scaleY, 11.8f * scaleX, 11.7f * scaleY)
            moveTo(12.2f * scaleX, 11.7f * scaleY)
            cubicTo(13.2f * scaleX, 8.6f * scaleY, 13.6f * scaleX, 4.8f * scaleY, 16.1f * scaleX, 4.2f * scaleY)
            cubicTo(18.8f * scaleX, 3.5f * scaleY, 20.8f * scaleX, 6.1f * scaleY, 19.2f * scaleX, 8.5f * scaleY)
            cubicTo(17.9f * scaleX, 10.5f * scaleY, 14.2f * scaleX, 10.7f * scaleY, 12.2f * scaleX, 11.7f * scaleY)
            moveTo(12.3f * scaleX, 12.1f * scaleY)
            cubicTo(15.3f * scaleX, 13.1f * scaleY, 19.4f * scaleX, 13.3f * scaleY, 19.9f * scaleX, 15.9f * scaleY)
            cubicTo(20.4f * scaleX, 18.7f * scaleY, 17.7f * scaleX, 20.5f * scaleY, 15.4f * scaleX, 18.9f * scaleY)
            cubicTo(13.5f * scaleX, 17.6f * scaleY, 13.2f * scaleX, 14.1f * scaleY, 12.3f * scaleX, 12.1f * scaleY)
            moveTo(11.8f * scaleX, 12.3f * scaleY)
            cubicTo(10.8f * scaleX, 15.3f * scaleY, 10.7f * scaleX, 19.4f * scaleY, 8.1f * scaleX, 19.9f * scaleY)
            cubicTo(5.3f * scaleX, 20.4f * scaleY, 3.5f * scaleX, 17.7f * scaleY, 5.1f * scaleX, 15.4f * scaleY)
            cubicTo(6.4f * scaleX, 13.5f * scaleY, 9.9f * scaleX, 13.2f * scaleY, 11.8f * scaleX, 12.3f * scaleY)
        }
        // The stroke width is converted from 2.dp and is not multiplied by the scale factors. On a
        // larger canvas the lines therefore get thinner relative to the shape.
        drawPath(
            path = scaledPath,
            color = color,
            style = Stroke(
                width = 2.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }
}
