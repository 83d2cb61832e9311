package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.PgcEpisode
import com.example.bilitv.core.model.PgcSeason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import org.junit.runner.RunWith
import android.app.Application

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PgcDetailViewModelTest {
    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun seasonLoadsAndRetriesAfterFailure() {
        val videos = FakeVideoRepository()
        val model = PgcDetailViewModel(videos)
        model.load(5)
        assertEquals("no season", model.uiState.value.error)

        videos.season = { PgcSeason(5, "S", "", listOf(PgcEpisode(51, "e1", "", 60), PgcEpisode(52, "e2", "", 60))) }
        model.retry()
        assertNull(model.uiState.value.error)
        assertEquals(listOf(51L, 52L), model.uiState.value.season?.episodes?.map { it.epId })
    }
}
