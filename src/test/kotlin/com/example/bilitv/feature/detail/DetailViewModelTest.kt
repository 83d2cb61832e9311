/*
 * Tests DetailViewModel with the app's real video and account repositories against the stub
 * server. Some tests wrap those repositories with delegation and override one method to throw or
 * do nothing. open logs in if asked, enters the seeded video and waits for its detail, related
 * list and interaction status to load. idle waits for an action to finish. Results are compared
 * both with the view model's state and with what the server returns when read back.
 */
package com.example.bilitv.feature.detail

import android.app.Application
import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.VideoRepository
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Video detail through DetailViewModel.dispatch and the app's repositories against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DetailViewModelTest {
    private lateinit var app: StubApp
    private lateinit var model: DetailViewModel
    /**
     * A getter, so every use reads the newest state.
     */
    private val state get() = model.uiState.value

    // Seeded: in folder 1 (默认收藏夹), not in folder 2 (学习资料), not in watch later.
    private val bvid = "BV12N7xUzSUR"
    /**
     * The aid of the same video as bvid, used for the server-side reads.
     */
    private val aid = 100001L
    private val folder1 = 88800101L
    private val folder2 = 88800201L

    @Before
    fun start() {
        app = StubApp()
    }

    @After
    fun stop() = app.stop()

    /**
     * Tests replace videos or account with delegating wrappers; when logged in, the wait also
     * covers the relation and watch-later status, which are loaded only then.
     */
    private fun open(account: AccountRepository = app.account, videos: VideoRepository = app.videos, login: Boolean = true) {
        if (login) app.login()
        model = DetailViewModel(videos, account, app.session)
        model.dispatch(DetailAction.Enter(bvid))
        model.uiState.await { !it.loading && !it.relatedVideosLoading && (!login || it.relationLoaded && it.watchLaterLoaded) }
    }

    /**
     * Waits until no like, coin, favorite or watch-later action is running and the folder list is
     * not loading.
     */
    private fun idle() = model.uiState.await { !it.actionInProgress && !it.favoriteFoldersLoading }
    /**
     * Reads the interaction state from the server, independent of the view model.
     */
    private fun server() = runBlocking { app.account.getVideoInteractionState(aid) }

    @Test
    fun enterLoadsDetailRelatedAndInteractionStatus() {
        open()
        assertEquals(aid, state.videoDetail?.aid)
        assertTrue(state.relatedVideos.isNotEmpty())
        assertTrue(state.relatedVideos.none { it.bvid == bvid })
        // The video is a favorite because the seed puts it in folder 1.
        assertTrue(state.isFavorite)
        assertFalse(state.isInWatchLater || state.isLiked)
    }

    @Test
    fun enterByAidLoggedOutKeepsActionsShut() {
        // No login here, so the model enters by aid without a session.
        model = DetailViewModel(app.videos, app.account, app.session)
        model.dispatch(DetailAction.EnterByAid(100009))
        model.uiState.await { it.videoDetail != null && !it.relatedVideosLoading }
        // Entering by aid still yields a detail with a bvid.
        assertEquals("BV", state.videoDetail?.bvid?.take(2))
        model.dispatch(DetailAction.ToggleLike)
        model.dispatch(DetailAction.RequestCoin)
        // Both actions are refused with the login message at once, so no await is needed.
        assertEquals("请先登录后再操作", state.error)
        assertFalse(state.coinConfirmationVisible)
    }

    @Test
    fun relatedVideosRetry() {
        // The wrapper reads this flag on each call, so flipping it lets the retry reach the real
        // repository.
        var fail = true
        open(videos = object : VideoRepository by app.videos {
            override suspend fun getRelatedVideos(bvid: String) =
                if (fail) throw IOException("reset") else app.videos.getRelatedVideos(bvid)
        })
        // A failed related list is kept as its own error, separate from the detail.
        assertTrue(state.relatedVideosError != null)
        fail = false
        model.dispatch(DetailAction.RetryRelatedVideos)
        model.uiState.await { it.relatedVideos.isNotEmpty() }
    }

    @Test
    fun likeAndUnlike() {
        open()
        model.dispatch(DetailAction.ToggleLike)
        idle()
        // Each toggle is checked both in the state and on the server.
        assertTrue(state.isLiked && server().liked)
        model.dispatch(DetailAction.ToggleLike)
        idle()
        assertFalse(state.isLiked || server().liked)
    }

    @Test
    fun coinGoesOnlyOnConfirm() {
        open()
        model.dispatch(DetailAction.RequestCoin)
        assertTrue(state.coinConfirmationVisible)
        model.dispatch(DetailAction.CancelCoin)
        assertFalse(state.coinConfirmationVisible)
        // Cancelling sends nothing, so the server still counts zero coins.
        assertEquals(0, server().coinCount)

        model.dispatch(DetailAction.RequestCoin)
        model.dispatch(DetailAction.ConfirmCoin(2))
        idle()
        assertEquals(2, state.coinCount)
        assertEquals(2, server().coinCount)
        assertFalse(state.coinConfirmationVisible || state.coinResultUncertain)
        // Two coins is the limit per video: the dialog does not open again.
        model.dispatch(DetailAction.RequestCoin)
        // With two coins given, RequestCoin leaves the dialog closed.
        assertFalse(state.coinConfirmationVisible)
    }

    @Test
    fun failedCoinIsNeverRetried() {
        // Counts every coin request, each of which throws.
        var sent = 0
        open(account = object : AccountRepository by app.account {
            override suspend fun addCoin(bvid: String, coinNumber: Int) {
                sent++
                throw IOException("reset")
            }
        })
        model.dispatch(DetailAction.RequestCoin)
        model.dispatch(DetailAction.ConfirmCoin(1))
        idle()
        // A failed coin request leaves its outcome uncertain and reports an error.
        assertTrue(state.coinResultUncertain && state.error != null)
        model.dispatch(DetailAction.RequestCoin)
        model.dispatch(DetailAction.ConfirmCoin(1))
        idle()
        // While the outcome is uncertain the dialog stays closed, so the second request never goes
        // out and sent stays at 1.
        assertFalse(state.coinConfirmationVisible)
        assertEquals(1, sent)
    }

    @Test
    fun favoriteFolderPicker() {
        open()
        model.dispatch(DetailAction.ToggleFavorite)
        idle()
        // Toggling an existing favorite opens the picker in removal mode, showing which folders
        // hold the video.
        assertTrue(state.favoriteFolderPickerVisible && state.favoriteFolderRemovalMode)
        assertEquals(mapOf(folder1 to true, folder2 to false), state.favoriteFolders.associate { it.id to it.containsVideo })

        // Selecting folder 2 adds the video there.
        model.dispatch(DetailAction.FavoriteFolderSelected(folder2))
        idle()
        model.dispatch(DetailAction.ToggleFavorite)
        idle()
        // The second picker removes the video from folder 1.
        model.dispatch(DetailAction.FavoriteFolderSelected(folder1))
        idle()
        // Out of folder 1 but still in folder 2, as read back from the server.
        assertTrue(state.isFavorite && server().favorite)
        val folders = runBlocking { app.account.getFavoriteFoldersForVideo(aid) }
        assertEquals(mapOf(folder1 to false, folder2 to true), folders.associate { it.id to it.containsVideo })

        model.dispatch(DetailAction.ToggleFavorite)
        idle()
        model.dispatch(DetailAction.DismissFavoriteFolderPicker)
        // Dismissing closes the picker without a write.
        assertFalse(state.favoriteFolderPickerVisible)
    }

    @Test
    fun favoriteWriteIsVerifiedByReadBack() {
        open(account = object : AccountRepository by app.account {
            // This write does nothing, so reading back finds the video still outside folder 2.
            override suspend fun addToFavorite(aid: Long, folderId: Long) = Unit
        })
        model.dispatch(DetailAction.ToggleFavorite)
        idle()
        model.dispatch(DetailAction.FavoriteFolderSelected(folder2))
        idle()
        // The failed read-back shows as an error, and the server confirms folder 2 is unchanged.
        assertTrue(state.error != null)
        assertEquals(false, runBlocking { app.account.getFavoriteFoldersForVideo(aid) }.first { it.id == folder2 }.containsVideo)
    }

    @Test
    fun watchLaterToggles() {
        open()
        model.dispatch(DetailAction.ToggleWatchLater)
        idle()
        // Each toggle is checked in the state and against the server's watch-later list.
        assertTrue(state.isInWatchLater && runBlocking { app.account.isInWatchLater(aid) })
        model.dispatch(DetailAction.ToggleWatchLater)
        idle()
        assertFalse(state.isInWatchLater || runBlocking { app.account.isInWatchLater(aid) })
    }
}
