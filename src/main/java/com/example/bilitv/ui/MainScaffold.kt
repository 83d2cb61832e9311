/*
 * Builds the app's root screen: a side bar next to the navigation host, with theme, text scale,
 * card options and image quality handed to every page through composition locals. Pages request
 * moves through navigateFromScreen. It handles the "back" sentinel, remembers the concrete route a
 * login was started from, and returns there when the login page later asks for Home. Three
 * counters (focus restore, tab refresh, sidebar reset) are bumped here and passed to
 * BiliTvNavHost, which lets pages react without shared objects. The flags isSidebarFocused,
 * pageFocusPending and manualAppendFocusPending together decide whether retainSidebarFocus keeps
 * focus in the side bar. Nothing below the locals is composed until settings yield a start
 * destination, and system bar colour and visibility are kept in step with the theme and fullscreen
 * state.
 */
package com.example.bilitv.ui

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.bilitv.core.model.AppStartPage
import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.CreatorCollectionKind
import com.example.bilitv.core.ui.BiliColors
import com.example.bilitv.core.ui.FocusMemoryStore
import com.example.bilitv.core.ui.LocalBiliColorScheme
import com.example.bilitv.core.ui.LocalImageQuality
import com.example.bilitv.core.ui.LocalManualAppendFocusPending
import com.example.bilitv.core.ui.LocalVideoCardMetadataVisibility
import com.example.bilitv.core.ui.LocalVideoCardSize
import com.example.bilitv.core.ui.SidebarItem
import com.example.bilitv.core.ui.TvSidebar
import com.example.bilitv.core.ui.VideoCardMetadataVisibility
import com.example.bilitv.core.ui.creatorCollectionRoute
import com.example.bilitv.core.ui.creatorSpaceRoute
import com.example.bilitv.core.ui.defaultSidebarItems
import com.example.bilitv.core.ui.liveRoomRoute
import com.example.bilitv.core.ui.resolveBiliColorScheme
import com.example.bilitv.core.ui.resolveVideoCardRoute
import com.example.bilitv.core.ui.retainSidebarFocus
import com.example.bilitv.core.ui.videoCollectionPlayerRoute
import com.example.bilitv.core.ui.videoCommentRepliesRoute
import com.example.bilitv.core.ui.videoCommentsRoute
import com.example.bilitv.navigation.BiliTvNavHost
import com.example.bilitv.navigation.Screen

// 侧边栏可直接到达的顶层页面
private val TOP_LEVEL_ROUTES = setOf(
    Screen.Home.route,
    Screen.Category.route,
    Screen.Live.route,
    Screen.Dynamic.route,
    Screen.Mine.route,
    Screen.Search.route,
    Screen.Settings.route,
)

/**
 * Root composable; every piece of navigation state lives in remember slots here, so it survives
 * recomposition but not leaving this composable.
 */
@Composable
fun MainScaffold(model: MainViewModel = hiltViewModel()) {
    // Used for the exit toast and for finishing the activity; if the context is not an Activity,
    // the safe cast makes the double-back exit do nothing.
    val context = LocalContext.current
    // Its context supplies the window whose system bars are coloured, hidden and restored below.
    val systemView = LocalView.current
    val navController = rememberNavController()
    // 侧边栏默认不展开
    val isExpanded = remember { mutableStateOf(false) }
    // 跟踪焦点是否在侧边栏内（用于 retainSidebarFocus）
    val isSidebarFocused = remember { mutableStateOf(false) }
    // 焦点不是由用户移入侧边栏时换页（旧页面移除后焦点落到侧边栏），新页面仍取得自己的焦点；
    // 用户在侧边栏按键或页面取得焦点后清除
    val pageFocusPending = remember { mutableStateOf(false) }

    // 当前路由跟随 currentBackStackEntryAsState 实时计算
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the destination's route template, not the filled-in path; before the NavHost exists
    // the entry is null and the screen is treated as Home.
    val currentRoute = navBackStackEntry?.destination?.route ?: Screen.Home.route
    // 每次返回栈顶条目变化时递增，通知页面恢复焦点
    val focusRestoreNonce = remember { mutableIntStateOf(0) }
    // Keyed on the entry id, so it runs on every change of the top entry, including a pop back to
    // an earlier entry of the same route. pageFocusPending is set only if the side bar did not
    // hold focus at that moment.
    LaunchedEffect(navBackStackEntry?.id) {
        focusRestoreNonce.intValue++
        if (!isSidebarFocused.value) pageFocusPending.value = true
    }
    // 侧边栏重选当前 tab 时递增，通知页面刷新
    val refreshNonce = remember { mutableStateOf(0) }
    // 每次点击侧边栏项时递增，通知内容区重置
    val sidebarContentResetNonce = remember { mutableIntStateOf(0) }
    // 双击返回退出：记录上次返回时间戳（根页面 5 秒内再按一次才 finish）
    val lastBackPressTime = remember { mutableLongStateOf(0L) }
    // Every setting read in this composable comes from this single state, so any settings change
    // recomposes the whole scaffold.
    val settingsState by model.uiState.collectAsState()
    // 主题跟随应用设置与系统深色模式
    val isSystemDark = isSystemInDarkTheme()
    val themeMode = settingsState.themeMode
    // Keyed on themeMode and the system dark flag, so the scheme is recomputed only when one of
    // them changes.
    val scheme = remember(themeMode, isSystemDark) {
        resolveBiliColorScheme(settingsState.themeMode, isSystemDark)
    }

    // 软键盘可见检测
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    // The keyboard counts as visible whenever the bottom IME inset is greater than 0 px; this
    // feeds the system-bar effect.
    val isImeVisible = imeInsets.getBottom(density) > 0

    // 默认起始页 —— 确定前不渲染 NavHost
    val startDestination = remember { mutableStateOf<String?>(null) }
    // Concrete route to reopen after a successful login; null means there is no pending return.
    val pendingLoginReturn = remember { mutableStateOf<String?>(null) }

    // 设置加载完成后计算起始路由
    LaunchedEffect(settingsState.startPageLoaded, settingsState.defaultStartPage) {
        // 仅在尚未固定起始页时设置 —— 后续默认起始页设置变更不会打乱当前栈
        if (startDestination.value == null && settingsState.startPageLoaded) {
            // Runs at most once. For example, a CATEGORY preference gives the category route with
            // tid 13, and later preference changes leave the stack alone.
            startDestination.value = routeForStartPage(settingsState.defaultStartPage)
        }
    }

    /** 处理页面发起的导航请求（返回、登录及登录后回跳、普通页面）。 */
    fun navigateFromScreen(route: String) {
        // The parameter is shadowed so that the final branch can replace it with the
        // card-open-mode result.
        var route = route
        // "back" is a sentinel, not a route. Leaving the login page this way drops the pending
        // return, so a later Home request does not jump to the old page.
        if (route == "back") {
            if (currentRoute == Screen.Login.route) pendingLoginReturn.value = null
            handleTvBack(navController)
            return
        }
        if (route == Screen.Login.route) {
            // 记下登录前所在页面，登录成功后回到该页
            if (currentRoute != Screen.Login.route) {
                // The top entry is still the page before login, so its arguments can fill in that
                // page's route template.
                val previousEntry = navBackStackEntry
                // Skipped when already on Login; otherwise a second login request would store the
                // login route itself as the return target.
                pendingLoginReturn.value = actualRouteForLoginReturn(
                    currentRoute,
                    previousEntry?.arguments,
                )
            }
            // Login is pushed on top without popping anything, so backing out of it lands on the
            // page it was opened from.
            navController.navigate(route)
            return
        } else if (route == Screen.Home.route && pendingLoginReturn.value != null) {
            val target = pendingLoginReturn.value!!
            pendingLoginReturn.value = null
            // Login is popped inclusively, then the target is opened. For example, with stack
            // [home, detail, login] and target detail/X, the pop gives [home, detail], and
            // launchSingleTop keeps a second detail entry from being pushed on top of it.
            navController.navigate(target) {
                popUpTo(Screen.Login.route) { inclusive = true }
                launchSingleTop = true
            }
            return
        } else {
            // Any other move away from Login abandons the pending return.
            if (currentRoute == Screen.Login.route) pendingLoginReturn.value = null
            // 按用户设置的卡片打开方式解析实际路由
            route = resolveVideoCardRoute(route, settingsState.videoCardOpenMode)
        }
        when (route) {
            // Home is opened single-top, so a repeated Home request while on Home does not stack
            // another copy.
            Screen.Home.route -> navController.navigate(route) { launchSingleTop = true }
            else -> navController.navigate(route)
        }
    }

    // 根页面 5 秒内双击返回退出应用，子页面按 TV 返回语义处理
    BackHandler(enabled = startDestination.value != null) {
        // "Root" means no previous entry, whatever the route, so a start page of Live with nothing
        // beneath it also uses the double-press exit.
        val isHomeTop = navController.previousBackStackEntry == null
        val prev = navController.previousBackStackEntry
        Log.d(
            "MainScaffold", "BACK pressed, isRoot=$isHomeTop, prev=${prev?.destination?.route}",
        )
        if (isHomeTop) {
            // For example, a first press at 10,000 ms stores that time and shows the toast. A
            // press at 13,000 ms (3,000 < 5,000) finishes the activity, while a press at 16,000 ms
            // shows the toast again and restarts the window. Because the stored time starts at 0,
            // the first press can never exit.
            val now = System.currentTimeMillis()
            if (now - lastBackPressTime.longValue < 5_000L) {
                Log.d("MainScaffold", "double BACK -> finish")
                (context as? Activity)?.finish()
            } else {
                lastBackPressTime.longValue = now
                Toast.makeText(context, "再按一次返回键退出应用", Toast.LENGTH_SHORT).show()
            }
        } else {
            // if currently on Login and back is pressed -- user cancels login, clear pendingLoginReturn
            // Prevent the next "auto-jump to previous page" effect
            if (currentRoute == Screen.Login.route) pendingLoginReturn.value = null
            handleTvBack(navController)
        }
    }

    // The "player/" prefix also covers routes beginning "player/pgc/". Login is added on the next
    // line only for hiding the side bar, not for hiding the system bars.
    val isFullscreenPlayer = currentRoute.startsWith("player/") || currentRoute.startsWith("liveplayer/")
    // 播放器和登录页全屏显示，不显示侧边栏
    val isFullscreen = isFullscreenPlayer || currentRoute == Screen.Login.route

    // 系统栏颜色跟随主题；全屏播放器或全屏模式下隐藏系统栏，输入法可见时除外
    LaunchedEffect(systemView, settingsState.startPageLoaded, settingsState.fullscreenApp, isFullscreenPlayer, isImeVisible, scheme) {
        val window = (systemView.context as? Activity)?.window
        if (window != null) {
            val controller = WindowCompat.getInsetsController(window, systemView)
            // 状态栏/导航栏颜色跟随当前主题
            @Suppress("DEPRECATION")
            window.statusBarColor = scheme.background.toArgb()
            @Suppress("DEPRECATION")
            window.navigationBarColor = scheme.background.toArgb()
            controller.isAppearanceLightStatusBars = scheme.isLight
            controller.isAppearanceLightNavigationBars = scheme.isLight
            // While hidden, the bars can still be swiped in for a moment.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Full-screen players always hide the bars, even with the keyboard up. The app-wide
            // fullscreen setting hides them only after settings have loaded and while no keyboard
            // is shown.
            if (isFullscreenPlayer || (settingsState.startPageLoaded && settingsState.fullscreenApp && !isImeVisible)) {
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // 离开时恢复系统栏显示
    DisposableEffect(systemView) {
        // Shows the bars again when the scaffold leaves composition, so a hidden state does not
        // outlive it.
        onDispose {
            val window = (systemView.context as? Activity)?.window
            if (window != null) {
                val controller = WindowCompat.getInsetsController(window, systemView)
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // 字号设置通过 fontScale 统一缩放整个 UI
    CompositionLocalProvider(
        LocalBiliColorScheme provides scheme,
        LocalDensity provides Density(
            density = density.density,
            fontScale = density.fontScale * settingsState.uiTextSize.scale,
        ),
        // 把卡片尺寸暴露给所有卡片
        LocalVideoCardSize provides settingsState.videoCardSize,
        // 卡片元信息（播放量、时长、发布日期）是否显示
        LocalVideoCardMetadataVisibility provides VideoCardMetadataVisibility(
            settingsState.showCardViewCount,
            settingsState.showCardDuration,
            settingsState.showCardPublishDate,
        ),
        // 把图片画质暴露给所有卡片 URL
        LocalImageQuality provides settingsState.imageQuality,
    ) {
        // Until a start destination is fixed, only the locals are provided and nothing is drawn;
        // the back handler is also disabled then.
        if (startDestination.value == null) return@CompositionLocalProvider
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(BiliColors.background),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // 侧边栏只在非全屏页面显示
            if (!isFullscreen) {
                // 按用户设置的导航顺序排列侧边栏项
                val tabs: List<SidebarItem> = settingsState.navigationOrder.itemIds.mapNotNull { id -> defaultSidebarItems.firstOrNull { it.id == id } }
                // The selected tab id comes from routeToSidebarId. Any non-Back key pressed inside
                // the side bar clears pageFocusPending, and its focus state updates
                // isSidebarFocused.
                TvSidebar(
                    isExpanded.value,
                    routeToSidebarId(currentRoute),
                    settingsState.isLoggedIn,
                    settingsState.userName,
                    settingsState.avatarUrl,
                    {
                        navigateFromScreen(Screen.Login.route)
                    },
                    tabs,
                    { item ->
                        resetSidebarContent(sidebarContentResetNonce, item.id)
                        // Reselection counts only on a top-level route. On a detail page the
                        // highlight is "home", but choosing Home there navigates back instead of
                        // refreshing.
                        if (currentRoute in TOP_LEVEL_ROUTES && item.id == routeToSidebarId(currentRoute)) {
                            // 重选当前 tab：刷新而不导航
                            refreshNonce.value++
                        } else {
                            navigateToItem(item, navController)
                        }
                    },
                    {
                        resetSidebarContent(sidebarContentResetNonce, "settings")
                        // Settings reselection is checked by tab id alone, without the top-level
                        // route test used for the other tabs.
                        if (routeToSidebarId(currentRoute) == "settings") {
                            refreshNonce.value++
                        } else {
                            navigateToSidebarRoot(Screen.Settings.route, navController)
                        }
                    },
                    modifier = Modifier
                        .onFocusChanged { isSidebarFocused.value = it.hasFocus }
                        .onPreviewKeyEvent { if (it.key != Key.Back) pageFocusPending.value = false; false }
                        .focusGroup(),
                )
            }
            // Shared with pages through LocalManualAppendFocusPending; while it is true, the
            // content box stops holding focus for the side bar.
            val manualAppendFocusPending = remember { mutableStateOf(false) }
            CompositionLocalProvider(LocalManualAppendFocusPending provides manualAppendFocusPending) {
                // retainSidebarFocus is on only when the side bar is visible and focused and
                // neither pending flag is set. A page gaining focus clears pageFocusPending.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .onFocusChanged { if (it.hasFocus) pageFocusPending.value = false }
                        .retainSidebarFocus(
                            !isFullscreen && isSidebarFocused.value && !manualAppendFocusPending.value &&
                                !pageFocusPending.value,
                        )
                        .background(BiliColors.surface),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The three counters are passed as plain ints, so each increment recomposes
                    // the host with a new value that pages can key effects on.
                    BiliTvNavHost(
                        navController,
                        startDestination.value ?: Screen.Home.route,
                        ::navigateFromScreen,
                        refreshNonce.value,
                        sidebarContentResetNonce.intValue,
                        focusRestoreNonce.intValue,
                        currentRoute,
                    )
                }
            }
        }
    }
}

/** 根据默认起始页偏好返回对应路由字符串。Category 默认 tid=13，Mine 默认打开历史记录。 */
private fun routeForStartPage(page: AppStartPage): String = when (page) {
    AppStartPage.HOME -> Screen.Home.route
    AppStartPage.CATEGORY -> Screen.Category.createRoute(13)
    AppStartPage.LIVE -> Screen.Live.route
    AppStartPage.DYNAMIC -> Screen.Dynamic.route
    AppStartPage.MINE -> Screen.Mine.createRoute("history")  // 历史记录
}

/**
 * 把目标页的路由模板与参数还原为登录后可返回的完整路由。
 * 参数无效时回到首页；无参数的页面直接返回路由本身。
 */
private fun actualRouteForLoginReturn(destinationRoute: String, arguments: Bundle?): String = when (destinationRoute) {
    Screen.Category.route -> {
        // A missing bundle gives 0, and any value of 0 or less becomes 13. For example, -1 becomes
        // 13 and 17 stays 17.
        val tid = arguments?.getInt("tid") ?: 0
        Screen.Category.createRoute(tid.takeIf { it <= 0 }?.let { 13 } ?: tid)
    }
    Screen.Mine.route -> {
        // A missing or blank type falls back to "history", matching the start-page default.
        val type = arguments?.getString("type")?.takeIf { it.isNotBlank() } ?: "history"
        Screen.Mine.createRoute(type)
    }
    // Missing numbers become 0 for mid and -1 for fans and videos; a null result from the builder
    // sends the user Home.
    Screen.UpSpace.route -> creatorSpaceRoute(
        arguments?.getLong("mid") ?: 0L,
        arguments?.getString("name").orEmpty(),
        arguments?.getString("face").orEmpty(),
        arguments?.getString("description").orEmpty(),
        arguments?.getLong("fans") ?: -1L,
        arguments?.getLong("videos") ?: -1L,
    ) ?: Screen.Home.route
    Screen.UpCollection.route -> {
        // The stored kind is matched against enum names ignoring case; no match returns Home.
        val kind = CreatorCollectionKind.entries.firstOrNull { it.name.equals(arguments?.getString("kind"), ignoreCase = true) }
        if (kind == null) Screen.Home.route else creatorCollectionRoute(
            arguments?.getLong("mid") ?: 0L,
            CreatorCollectionId(kind, arguments?.getLong("collectionId") ?: 0L),
            arguments?.getString("title").orEmpty(),
        ) ?: Screen.Home.route
    }
    Screen.LivePlayer.route -> liveRoomRoute(
        arguments?.getLong("roomId") ?: 0L,
        arguments?.getString("title") ?: "",
    ) ?: Screen.Home.route
    Screen.VideoComments.route -> videoCommentsRoute(
        arguments?.getLong("aid") ?: 0L,
        arguments?.getString("title") ?: "",
    ) ?: Screen.Home.route
    Screen.CommentReplies.route -> videoCommentRepliesRoute(
        arguments?.getLong("aid") ?: 0L,
        arguments?.getLong("rootId") ?: 0L,
        arguments?.getString("title") ?: "",
    ) ?: Screen.Home.route
    // A missing or blank bvid cannot be rebuilt, so Home is used instead.
    Screen.Detail.route -> arguments?.getString("bvid")?.takeIf { it.isNotBlank() }?.let {
        Screen.Detail.createRoute(it)
    } ?: Screen.Home.route
    // Only a positive aid is accepted. Bundle.getLong returns 0 for a missing key, so an absent
    // aid also falls back to Home.
    Screen.DetailByAid.route -> arguments?.getLong("aid")?.takeIf { it > 0L }?.let {
        Screen.DetailByAid.createRoute(it)
    } ?: Screen.Home.route
    Screen.PgcDetail.route -> arguments?.getLong("seasonId")?.takeIf { it > 0L }?.let {
        // epId is read straight from the bundle, so a missing epId is passed as 0.
        Screen.PgcDetail.createRoute(it, arguments.getLong("epId"))
    } ?: Screen.Home.route
    Screen.Player.route -> arguments?.getString("bvid")?.takeIf { it.isNotBlank() }?.let {
        Screen.Player.createRoute(it, arguments.getLong("cid"))
    } ?: Screen.Home.route
    Screen.PlayerByAid.route -> arguments?.getLong("aid")?.takeIf { it > 0L }?.let {
        Screen.PlayerByAid.createRoute(it)
    } ?: Screen.Home.route
    // cid 为 0 时生成不带 cid 的路由
    Screen.CollectionPlayer.route -> {
        val playlistSourceId = arguments?.getString("bvid").orEmpty()
        val activeCid = arguments?.getLong("cid") ?: 0L
        (if (activeCid == 0L) {
            videoCollectionPlayerRoute(playlistSourceId)
        } else {
            videoCollectionPlayerRoute(playlistSourceId, activeCid)
        }) ?: Screen.Home.route
    }
    Screen.PgcPlayer.route -> arguments?.getLong("seasonId")?.takeIf { it > 0L }?.let {
        Screen.PgcPlayer.createRoute(it, arguments.getLong("epId"))
    } ?: Screen.Home.route
    // 其他路由原样返回
    else -> destinationRoute
}

private fun navigateToItem(item: SidebarItem, navController: NavHostController) {
    // Items without a route are ignored.
    val route = item.route ?: return
    navigateToSidebarRoot(route, navController)
}

/**
 * 侧边栏统一的根路由导航 — 弹出到 Home（保留 Home）后 navigate 到指定根页面，
 * 不保存也不恢复子页状态。
 */
private fun navigateToSidebarRoot(
    route: String,
    navController: NavHostController,
) {
    // For example, from [home, detail, search], choosing Live gives [home, live]; child state is
    // neither saved nor restored.
    navController.navigate(route) {
        // 始终弹出到 Home，popUpTo 默认 inclusive=false，Home 保留
        popUpTo(Screen.Home.route) { saveState = false }
        launchSingleTop = true
        restoreState = false
    }
}

/** TV 返回语义：非首页的顶层页面回到首页，其他页面有上一页时出栈。 */
private fun handleTvBack(navController: NavHostController) {
    // With no current destination this is treated as Home, so only the pop branch can apply.
    val route = navController.currentDestination?.route ?: Screen.Home.route
    when {
        // A top-level page other than Home goes back to Home instead of popping when Home is on
        // the stack. launchSingleTop keeps a second Home from being stacked.
        route in TOP_LEVEL_ROUTES && route != Screen.Home.route &&
            runCatching { navController.getBackStackEntry(Screen.Home.route) }.isSuccess -> {
            navController.navigate(Screen.Home.route) {
                popUpTo(Screen.Home.route) { saveState = false }
                launchSingleTop = true
                restoreState = false
            }
        }
        // With no previous entry, neither branch matches and nothing happens.
        navController.previousBackStackEntry != null -> navController.popBackStack()
    }
}

/** Map current route to sidebar tab ID for visual status update. */
private fun routeToSidebarId(route: String): String = when {
    route == Screen.Home.route -> "home"
    route.startsWith("category/") -> "video"
    // PGC detail and player pages highlight the "video" tab; other player routes fall through to
    // "home".
    route.startsWith("detail/pgc/") || route.startsWith("player/pgc/") -> "video"
    route == Screen.Live.route -> "live"
    route == Screen.Dynamic.route -> "dynamic"
    route.startsWith("mine/") -> "mine"
    route == Screen.Search.route -> "search"
    route == Screen.Settings.route -> "settings"
    // 其他页面（详情、播放器等）默认高亮 "home"
    else -> "home"
}

// 清除该 tab 的焦点记忆并通知内容区重置
private fun resetSidebarContent(contentResetNonce: MutableIntState, tabId: String) {
    // The tab id is turned into its focus-memory key prefix. For example, "video" clears
    // "category:" keys and "settings" clears "settings:" keys. The counter is then bumped so the
    // content area resets.
    val prefix = when (tabId) {
        "video" -> "category:"
        "live" -> "live-list:"
        else -> "$tabId:"
    }
    FocusMemoryStore.clearPrefix(prefix)
    contentResetNonce.intValue++
}
