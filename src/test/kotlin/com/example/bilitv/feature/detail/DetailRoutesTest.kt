/*
 * Checks the routes that the detail screens emit when a part, a collection or a PGC episode is
 * chosen, using the stub server's seeded video and season. Each composable under test pushes its
 * route strings into one list, and each test compares that list with the expected routes.
 */
package com.example.bilitv.feature.detail

import android.app.Application
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Playing a part, a collection item and a PGC episode from the detail screens, with the stub's data. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DetailRoutesTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var app: StubApp
    private val routes = mutableListOf<String>()

    @Before
    fun start() {
        app = StubApp()
    }

    @After
    fun stop() = app.stop()

    @Test
    fun partsAndCollectionOpenThePlayer() {
        // The detail is fetched before composing, and checkNotNull fails the test if the seeded
        // video has no collection.
        val detail = runBlocking { app.videos.getDetail("BV1FChxGraHN") }
        val collection = checkNotNull(detail.collection)
        compose.setContent {
            LazyColumn {
                // DetailPageSelector returns a function of the item scope, which is invoked here
                // with this.
                item { DetailPageSelector(detail, { routes += it })(this) }
                item { BoxWithConstraints { CollectionSection(collection, detail) { routes += it } } }
            }
        }
        compose.onNodeWithText("P2 · P2 正片").performClick()
        // The button's label depends on whether the collection has fully loaded, so the test picks
        // whichever one is shown.
        compose.onNodeWithText(if (collection.isComplete) "从当前稿件连播" else "加载完整合集并连播").performClick()
        // A part opens "player/<bvid>/<cid>", and the collection opens
        // "player/collection/<bvid>/<cid>" starting from the current item.
        assertEquals(listOf("player/BV1FChxGraHN/500072", "player/collection/BV1FChxGraHN/500071"), routes)
    }

    @Test
    fun pgcSeasonLoadsAndAnEpisodePlays() {
        val model = PgcDetailViewModel(app.videos)
        compose.setContent { PgcDetailScreen(seasonId = 3001, viewModel = model, onNavigate = { routes += it }) }
        // The episode list exists only once the season has loaded.
        model.uiState.await { it.season != null }
        compose.onNodeWithText("第1集标题").performClick()
        // An episode routes to the PGC player by season id, with the episode as the epId query
        // parameter.
        assertEquals(listOf("player/pgc/3001?epId=7001"), routes)
    }
}
