/*
 * Renders the dynamic, UP collection, UP space and follow-control screens in Compose with
 * repositories written in the test. It clicks nodes found by their text and checks the routes each
 * screen passes to onNavigate. Each screen gets its view model directly. Whether the session is
 * logged in or out is chosen per test by the FakeSession argument. The follow test also checks the
 * repository's state after the clicks.
 */
package com.example.bilitv.feature.dynamic

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.CreatorRepository
import com.example.bilitv.core.content.DynamicRepository
import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.CreatorCollectionKind
import com.example.bilitv.core.model.CreatorProfile
import com.example.bilitv.core.model.CreatorVideoOrder
import com.example.bilitv.core.model.DynamicFeedPage
import com.example.bilitv.core.model.PagedUps
import com.example.bilitv.core.model.PagedVideoCards
import com.example.bilitv.core.model.UpInfo
import com.example.bilitv.feature.browsetest.FakeSession
import com.example.bilitv.feature.browsetest.card
import com.example.bilitv.feature.browsetest.unused
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The dynamic screens open as the nav host opens them and hand on the routes they are asked for. */
@RunWith(RobolectricTestRunner::class)
// A television-sized screen, as the app runs on.
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class DynamicScreensTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Every onNavigate call appends here, in click order.
     */
    private val routes = mutableListOf<String>()

    /**
     * Answers every call with one fixed card or UP whatever the offset, page or mid, so each
     * screen shows known text to click.
     */
    private class FakeDynamics : DynamicRepository {
        override suspend fun getVideoFeed(offset: String?) = DynamicFeedPage(listOf(card("BVfeed00001", "动态视频")))
        override suspend fun getFollowingUps(page: Int) = PagedUps(listOf(UpInfo(7, "代码夜谈")))
        override suspend fun getUpVideos(mid: Long, page: Int) = PagedVideoCards(listOf(card("BVup0000001", "UP 视频")))
    }

    @Test
    fun loggedOutDynamicAsksToLogIn() {
        // FakeSession with no id is the logged-out case here, and the screen's prompt must lead to
        // the login route.
        compose.setContent { DynamicScreen(viewModel = DynamicViewModel(FakeSession(), FakeDynamics()), onNavigate = { routes += it }) }
        compose.onNodeWithText("点击登录").performClick()
        assertEquals(listOf("login"), routes)
    }

    @Test
    fun dynamicOpensAVideoAndTheSelectedUpsSpace() {
        // Order matters: the card click records routes[0] and clicking the UP brings its videos
        // into view. Only then is the space button clicked, for routes[1].
        compose.setContent { DynamicScreen(viewModel = DynamicViewModel(FakeSession("42"), FakeDynamics()), onNavigate = { routes += it }) }
        compose.onNodeWithText("动态视频").performClick()
        compose.onNodeWithText("代码夜谈").performClick()
        compose.onNodeWithText("UP 视频").assertExists()
        compose.onNodeWithText("查看 UP 空间").performClick()
        assertEquals("detail/BVfeed00001", routes[0])
        // Only the prefix is checked, since the UP's name follows in the query.
        assertEquals(true, routes[1].startsWith("space/7?name="))
    }

    @Test
    fun upCollectionOpensAVideo() {
        // Only getCollectionVideos is overridden; every other member goes to unused() by
        // delegation.
        val creators = object : CreatorRepository by unused() {
            override suspend fun getCollectionVideos(mid: Long, collection: CreatorCollectionId, page: Int) =
                PagedVideoCards(listOf(card("BVcoll00001", "第一集")))
        }
        compose.setContent {
            UpCollectionScreen(
                ownerMid = 7,
                destinationId = CreatorCollectionId(CreatorCollectionKind.SEASON, 9),
                title = "合集",
                onNavigate = { routes += it },
                model = UpCollectionViewModel(creators),
            )
        }
        compose.onNodeWithText("第一集").performClick()
        assertEquals(listOf("detail/BVcoll00001"), routes)
    }

    @Test
    fun upSpaceOpensAVideo() {
        val creators = object : CreatorRepository by unused() {
            override suspend fun getProfile(mid: Long) = CreatorProfile(mid, "星河科普", "", "")
            override suspend fun getVideos(mid: Long, page: Int, order: CreatorVideoOrder) = PagedVideoCards(listOf(card("BVspace0001", "空间视频")))
        }
        val model = UpSpaceViewModel(creators)
        // The follow chip's view model, where the nav host's entry would hold it.
        val follows = ViewModelStore()
        // The provider stores the model in follows under its class key. Any later lookup by that
        // class in this store then returns this instance instead of building one.
        ViewModelProvider(follows, viewModelFactory { initializer { CreatorFollowViewModel(unused(), FakeSession()) } })[CreatorFollowViewModel::class.java]
        compose.setContent {
            // Inside this block, LocalViewModelStoreOwner yields the follows store.
            CompositionLocalProvider(LocalViewModelStoreOwner provides object : ViewModelStoreOwner { override val viewModelStore = follows }) {
                UpSpaceScreen(ownerMid = 7, onNavigate = { routes += it }, model = model)
            }
        }
        // substring = true matches a node whose text contains the title.
        compose.onNodeWithText("空间视频", substring = true).performClick()
        assertEquals(listOf("detail/BVspace0001"), routes)
    }

    @Test
    fun unfollowAsksWithTheSafeChoiceFocusedThenUnfollows() {
        // One variable is both what isFollowing reports and what setFollowing writes, so the final
        // assert sees the repository's last write.
        var followed = true
        val accounts = object : AccountRepository by unused() {
            override suspend fun isFollowing(mid: Long) = followed
            override suspend fun setFollowing(mid: Long, following: Boolean) { followed = following }
        }
        val model = CreatorFollowViewModel(accounts, FakeSession("42"))
        compose.setContent { CreatorFollowControls(7, model) }
        // Clicking the followed chip must open a confirmation whose focus starts on the 保留关注
        // button.
        compose.onNodeWithText("已关注 · 取消关注").performClick()
        compose.onNodeWithText("保留关注").assertIsFocused()
        // Text matching is exact by default, so this finds the confirm button and not the chip
        // whose text only contains the same words.
        compose.onNodeWithText("取消关注").performClick()
        // After the unfollow, the chip's text changes back.
        compose.onNodeWithText("关注 UP 主").assertExists()
        assertEquals(false, followed)
    }
}
