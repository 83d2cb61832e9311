package com.example.bilitv.feature.detail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import org.junit.runner.RunWith
import android.app.Application

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DetailViewModelTest {
    private val videos = FakeVideoRepository(video("BV7", 7), video("BV8", 8))
    private val account = FakeAccountRepository()
    private val session = FakeSessionRepository()
    private lateinit var model: DetailViewModel
    private val state get() = model.uiState.value

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        videos.related = { listOf(card("BV7"), card("BV8"), card("BV8"), card("BV9")) }
        model = DetailViewModel(videos, account, session)
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun enterLoadsDetailRelatedAndInteractionStatus() {
        account.liked += "BV7"
        account.coins["BV7"] = 1
        account.watchLater += 7L
        model.dispatch(DetailAction.Enter("BV7"))

        assertEquals(7L, state.videoDetail?.aid)
        // The video itself and the repeated card are dropped from the related list.
        assertEquals(listOf("BV8", "BV9"), state.relatedVideos.map { it.bvid })
        assertTrue(state.isLiked && state.relationLoaded && state.watchLaterLoaded && state.isInWatchLater)
        assertEquals(1, state.coinCount)
        assertFalse(state.isFavorite)
    }

    @Test
    fun enterByAidAndRelatedRetry() {
        videos.related = { error("down") }
        model.dispatch(DetailAction.EnterByAid(8))
        assertEquals("BV8", state.videoDetail?.bvid)
        assertTrue(state.relatedVideosError != null)

        videos.related = { listOf(card("BV9")) }
        model.dispatch(DetailAction.RetryRelatedVideos)
        assertNull(state.relatedVideosError)
        assertEquals(listOf("BV9"), state.relatedVideos.map { it.bvid })
    }

    @Test
    fun likeAndUnlike() {
        model.dispatch(DetailAction.Enter("BV7"))
        model.dispatch(DetailAction.ToggleLike)
        assertTrue(state.isLiked)
        model.dispatch(DetailAction.ToggleLike)
        assertFalse(state.isLiked)
        assertEquals(listOf("like BV7 true", "like BV7 false"), account.calls)
    }

    @Test
    fun coinIsSentOnlyOnConfirmAndReadBack() {
        model.dispatch(DetailAction.Enter("BV7"))
        model.dispatch(DetailAction.RequestCoin)
        assertTrue(state.coinConfirmationVisible)
        model.dispatch(DetailAction.CancelCoin)
        assertFalse(state.coinConfirmationVisible)
        assertEquals(emptyList<String>(), account.calls)

        model.dispatch(DetailAction.RequestCoin)
        model.dispatch(DetailAction.ConfirmCoin(2))
        assertEquals(listOf("coin BV7 2"), account.calls)
        assertEquals(2, state.coinCount)
        assertFalse(state.coinConfirmationVisible || state.coinResultUncertain)
        // Two coins is the limit per video: the dialog no longer opens.
        model.dispatch(DetailAction.RequestCoin)
        assertFalse(state.coinConfirmationVisible)
    }

    @Test
    fun failedCoinIsNeverRetried() {
        account.coinFailure = IllegalStateException("timeout")
        model.dispatch(DetailAction.Enter("BV7"))
        model.dispatch(DetailAction.RequestCoin)
        model.dispatch(DetailAction.ConfirmCoin(1))
        assertTrue(state.coinResultUncertain)
        assertTrue(state.error != null)

        account.coinFailure = null
        model.dispatch(DetailAction.RequestCoin)
        model.dispatch(DetailAction.ConfirmCoin(1))
        assertFalse(state.coinConfirmationVisible)
        assertEquals(listOf("coin BV7 1"), account.calls)
    }

    @Test
    fun favoriteFolderPickAddsThenRemoves() {
        model.dispatch(DetailAction.Enter("BV7"))
        model.dispatch(DetailAction.ToggleFavorite)
        assertTrue(state.favoriteFolderPickerVisible)
        assertEquals(listOf(false, false), state.favoriteFolders.map { it.containsVideo })

        model.dispatch(DetailAction.FavoriteFolderSelected(2))
        assertTrue(state.isFavorite)
        assertFalse(state.favoriteFolderPickerVisible)

        model.dispatch(DetailAction.ToggleFavorite)
        assertTrue(state.favoriteFolderRemovalMode)
        assertEquals(listOf(false, true), state.favoriteFolders.map { it.containsVideo })
        model.dispatch(DetailAction.FavoriteFolderSelected(2))
        assertFalse(state.isFavorite)
        assertEquals(listOf("fav+ 7 2", "fav- 7 2"), account.calls)
    }

    @Test
    fun favoriteWriteIsVerifiedByReadBack() {
        account.dropFolderWrites = true
        model.dispatch(DetailAction.Enter("BV7"))
        model.dispatch(DetailAction.ToggleFavorite)
        model.dispatch(DetailAction.FavoriteFolderSelected(1))
        assertFalse(state.isFavorite)
        assertTrue(state.error != null)
        assertFalse(state.actionInProgress)
    }

    @Test
    fun pickerDismissSendsNothing() {
        model.dispatch(DetailAction.Enter("BV7"))
        model.dispatch(DetailAction.ToggleFavorite)
        model.dispatch(DetailAction.DismissFavoriteFolderPicker)
        assertFalse(state.favoriteFolderPickerVisible)
        assertEquals(emptyList<String>(), account.calls)
    }

    @Test
    fun watchLaterToggles() {
        model.dispatch(DetailAction.Enter("BV7"))
        model.dispatch(DetailAction.ToggleWatchLater)
        assertTrue(state.isInWatchLater)
        model.dispatch(DetailAction.ToggleWatchLater)
        assertFalse(state.isInWatchLater)
        assertEquals(listOf("watchLater 7 true", "watchLater 7 false"), account.calls)
    }

    @Test
    fun interactionsNeedLogin() {
        session.session.value = session.session.value.copy(isLoggedIn = false, userId = null)
        model = DetailViewModel(videos, account, session)
        model.dispatch(DetailAction.Enter("BV7"))
        model.dispatch(DetailAction.ToggleLike)
        model.dispatch(DetailAction.ToggleWatchLater)
        assertEquals("请先登录后再操作", state.error)
        assertEquals(emptyList<String>(), account.calls)
    }
}
