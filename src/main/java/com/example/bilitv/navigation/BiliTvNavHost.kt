/*
 * Registers each route of the app's Compose navigation graph with a NavHost, declaring typed
 * arguments for parameterised routes and giving every destination the same onNavigate callback.
 * The default onNavigate pushes each route onto the back stack, except that the home route is
 * launched single-top. Nonces reach only some destinations, and activeRoute and focusRestoreNonce
 * reach only Home. Some destinations are factories invoked with the composable's scope receiver
 * and back stack entry, while others take the entry directly.
 */
package com.example.bilitv.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

/**
 * Builds the navigation graph. The same nonces are passed to every destination that takes them,
 * so one set of values applies across all destinations.
 */
@Composable
fun BiliTvNavHost(
    navController: NavHostController,
    startDestination: String = Screen.Home.route,
    onNavigate: (String) -> Unit = { route ->
        if (route == Screen.Home.route) {
            // With launchSingleTop, navigating to Home while Home is already on top of the back
            // stack reuses that entry. If Home sits deeper in the stack, a new copy is still
            // pushed.
            navController.navigate(route) {
                launchSingleTop = true
            }
        } else {
            // Every other route is pushed unconditionally, so opening the same route twice in a
            // row stacks two entries.
            navController.navigate(route)
        }
    },
    refreshNonce: Int = 0,
    contentResetNonce: Int = 0,
    focusRestoreNonce: Int = 0,
    activeRoute: String = Screen.Home.route,
) {
    NavHost(
        navController = navController,
      startDestination = startDestination,
      modifier = Modifier
    ) {
      composable(Screen.Home.route) {
          // Home is the only destination given focusRestoreNonce and activeRoute, so changes to
          // either recompose only this screen.
          BiliTvHomeDestination(contentResetNonce, refreshNonce, focusRestoreNonce, activeRoute, onNavigate)(this, it)
      }

        // tid is declared IntType, the only Int argument in the graph; every numeric id elsewhere
        // is a Long.
        composable(
            route = Screen.Category.route,
            arguments = listOf(navArgument("tid") { type = NavType.IntType })
        ) {
            BiliTvCategoryDestination(contentResetNonce, refreshNonce, onNavigate)(this, it)
        }

      composable(Screen.Live.route) {
          // Live receives both content and refresh nonces, but the back stack entry is passed
          // directly rather than through a factory.
          LiveDestination(contentResetNonce, refreshNonce, it, onNavigate)
      }

        // Only roomId is required; title has a default, so a navigation that omits it still
        // resolves.
        composable(
            route = Screen.LivePlayer.route,
            arguments = listOf(
                navArgument("roomId") { type = NavType.LongType },
                navArgument("title") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            LiveRoomDestination(it, onNavigate)
        }

      composable(Screen.Dynamic.route) {
          DynamicDestination(it, contentResetNonce, refreshNonce, onNavigate)
      }

        // mid is the only required argument here; the name, face, description, fans and videos
        // fields all fall back to their declared defaults when absent.
        composable(
            route = Screen.UpSpace.route,
            arguments = listOf(
                navArgument("mid") { type = NavType.LongType },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
                navArgument("face") { type = NavType.StringType; defaultValue = "" },
                navArgument("description") { type = NavType.StringType; defaultValue = "" },
                navArgument("fans") { type = NavType.LongType; defaultValue = -1L },
                navArgument("videos") { type = NavType.LongType; defaultValue = -1L }
            )
        ) {
            // This destination, together with UpCollection, VideoComments and CommentReplies, is
            // handed the navController itself as well as onNavigate.
            BiliTvUpSpaceDestination(onNavigate, navController)(this, it)
        }

        // Unlike title, the kind and collectionId arguments have no defaults and must be present
        // in the route.
        composable(
            route = Screen.UpCollection.route,
            arguments = listOf(
                navArgument("mid") { type = NavType.LongType },
                navArgument("kind") { type = NavType.StringType },
                navArgument("collectionId") { type = NavType.LongType },
                navArgument("title") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            BiliTvUpCollectionDestination(onNavigate, navController)(this, it)
        }

        composable(
            route = Screen.VideoComments.route,
            arguments = listOf(
                navArgument("aid") { type = NavType.LongType },
                navArgument("title") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            BiliTvVideoCommentsDestination(onNavigate, navController)(this, it)
        }

        // CommentReplies needs both the video aid and rootId, since neither has a default.
        composable(
            route = Screen.CommentReplies.route,
            arguments = listOf(
                navArgument("aid") { type = NavType.LongType },
                navArgument("rootId") { type = NavType.LongType },
                navArgument("title") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            BiliTvCommentRepliesDestination(onNavigate, navController)(this, it)
        }

        // The Mine route's required type string is read by a single destination, which serves
        // every value of it.
        composable(
            route = Screen.Mine.route,
            arguments = listOf(
                navArgument("type") { type = NavType.StringType }
            )
        ) {
            BiliTvMineDestination(contentResetNonce, refreshNonce, onNavigate)(this, it)
        }

      composable(Screen.Search.route) {
          // Search and Settings get contentResetNonce but not refreshNonce; Login below gets
          // neither.
          SearchDestination(contentResetNonce, it, onNavigate)
      }

      composable(Screen.Settings.route) {
          SettingsDestination(contentResetNonce, it, onNavigate)
      }

      composable(Screen.Login.route) {
          LoginDestination(it, onNavigate)
      }

      composable(
          route = Screen.Detail.route,
          arguments = listOf(navArgument("bvid") { type = NavType.StringType })
      ) {
          DetailByBvidDestination(it, onNavigate)
      }

      // A detail screen can be reached by string bvid here or by Long aid, through separate
      // destinations.
      composable(
          route = Screen.DetailByAid.route,
          arguments = listOf(navArgument("aid") { type = NavType.LongType })
      ) {
          DetailByAidDestination(it, onNavigate)
      }

      // epId defaults to 0L, so only seasonId is required.
      composable(
          route = Screen.PgcDetail.route,
          arguments = listOf(
          navArgument("seasonId") { type = NavType.LongType },
          navArgument("epId") { type = NavType.LongType; defaultValue = 0L }
          )
      ) {
          PgcDetailDestination(it, onNavigate)
      }

      composable(
          route = Screen.CollectionPlayer.route,
          arguments = listOf(
          navArgument("bvid") { type = NavType.StringType },
          navArgument("cid") { type = NavType.LongType }
          )
      ) {
          // CollectionPlayer declares the same bvid and cid arguments as Player but renders a
          // different destination.
          PlayerDestination(it, onNavigate)
      }

      composable(
          route = Screen.Player.route,
          arguments = listOf(
          navArgument("bvid") { type = NavType.StringType },
          navArgument("cid") { type = NavType.LongType }
          )
      ) {
          PlayerBvidCidDestination(it, onNavigate)
      }

      composable(
          route = Screen.PlayerByAid.route,
          arguments = listOf(navArgument("aid") { type = NavType.LongType })
      ) {
          PlayerAidDestination(it, onNavigate)
      }

      // PgcPlayer declares the same arguments and defaults as PgcDetail.
      composable(
          route = Screen.PgcPlayer.route,
          arguments = listOf(
          navArgument("seasonId") { type = NavType.LongType },
          navArgument("epId") { type = NavType.LongType; defaultValue = 0L }
          )
      ) {
          PlayerSeasonEpDestination(it, onNavigate)
      }
  }
}
