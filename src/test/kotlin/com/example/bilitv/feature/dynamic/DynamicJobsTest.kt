/*
 * Drives the dynamic feed, UP space, UP collection and follow view models against a StubServer
 * through StubAccount. Expected values are worked out from the server's seed data rather than
 * fixed lists. Each test builds a view model and sends it actions, through dispatch or the follow
 * model's enter, toggle, cancel and confirm. It then calls awaitUntil, which runs the main looper
 * until the state flags show the load has settled. Tests that need an account call login first,
 * and the server is stopped after every test.
 */
package com.example.bilitv.feature.dynamic

import android.app.Application
import com.example.bilitv.core.model.CreatorCollectionId
import com.example.bilitv.core.model.CreatorCollectionKind
import com.example.bilitv.core.model.CreatorVideoOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The dynamic, UP space, UP collection and follow jobs through their ViewModels and the app's repositories. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DynamicJobsTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own StubAccount and with it
     * a freshly started StubServer.
     */
    private val account = StubAccount()
    private val seed = account.stub.state.seed

    @After
    fun stop() = account.stub.stop()

    /**
     * Returns the seed video records of one UP; callers take the bvid from each.
     */
    private fun bvidsOf(mid: Long) = seed.videos.filter { it.mid == mid }

    @Test
    fun followedUpsAndTheFeedOfEveryoneFollowedPagedByOffset() {
        account.login()
        val vm = DynamicViewModel(account.session, account.dynamics)
        // Both loads must finish, because the followed-UP list and the feed have separate loading
        // flags.
        awaitUntil { vm.uiState.value.run { followingUps.isNotEmpty() && items.isNotEmpty() && !loading && !upsLoading } }

        assertEquals(listOf(10007L, 10004L, 10003L, 10001L), vm.uiState.value.followingUps.map { it.mid })
        assertEquals(10, vm.uiState.value.items.size)
        assertTrue(vm.uiState.value.hasMore)

        // One more page gives 10 + 10 = 20 items. They must be exactly the set of every seed video
        // from the four followed UPs, with no further page.
        vm.dispatch(DynamicAction.LoadMoreContent)
        awaitUntil { !vm.uiState.value.loadingMore }
        val followed = seed.videos.filter { it.mid in listOf(10001L, 10003L, 10004L, 10007L) }.map { it.bvid }.toSet()
        assertEquals(followed, vm.uiState.value.items.map { it.bvid }.toSet())
        assertEquals(20, vm.uiState.value.items.size)
        assertFalse(vm.uiState.value.hasMore)
    }

    @Test
    fun selectingAnUpShowsItsVideosAndZeroGoesBackToEveryone() {
        account.login()
        val vm = DynamicViewModel(account.session, account.dynamics)
        awaitUntil { vm.uiState.value.run { items.isNotEmpty() && !loading } }

        // Selecting UP 10003 replaces the feed with that UP's videos. They are compared as sets,
        // so order isn't checked.
        vm.dispatch(DynamicAction.UpSelected(10003))
        awaitUntil { vm.uiState.value.run { items.isNotEmpty() && !loading } }
        assertEquals(bvidsOf(10003).map { it.bvid }.toSet(), vm.uiState.value.items.map { it.bvid }.toSet())

        // Mid 0 clears the selection. Waiting for exactly 10 items means the first page of the
        // whole feed is back, not the UP's list.
        vm.dispatch(DynamicAction.UpSelected(0))
        awaitUntil { vm.uiState.value.run { items.size == 10 && !loading } }
        assertEquals(0L, vm.uiState.value.selectedUpMid)
    }

    @Test
    fun upSpaceShowsTheProfileVideosInEachOrderAndCollections() {
        // No login is made; the UP space and collection tests run without a session.
        val vm = UpSpaceViewModel(account.creators)
        vm.dispatch(UpSpaceAction.Enter(10003))
        awaitUntil { vm.uiState.value.run { profile != null && items.isNotEmpty() && !loading } }
        val profile = vm.uiState.value.profile!!
        assertEquals("星河科普", profile.name)
        // The follower count must equal the number of seed users that list 10003 in their
        // following.
        assertEquals(seed.users.count { 10003L in it.following }.toLong(), profile.followerCount)
        // The default order is newest first by pubdate, checked item by item.
        assertEquals(bvidsOf(10003).sortedByDescending { it.pubdate }.map { it.bvid }, vm.uiState.value.items.map { it.bvid })

        vm.dispatch(UpSpaceAction.OrderSelected(CreatorVideoOrder.MOST_PLAYED))
        awaitUntil { vm.uiState.value.run { order == CreatorVideoOrder.MOST_PLAYED && !loading } }
        assertEquals(bvidsOf(10003).sortedByDescending { it.view }.map { it.bvid }, vm.uiState.value.items.map { it.bvid })

        vm.dispatch(UpSpaceAction.TabSelected(UpSpaceTab.COLLECTIONS))
        awaitUntil { vm.uiState.value.run { collections.isNotEmpty() && !collectionsLoading } }
        val collection = vm.uiState.value.collections.single()
        assertEquals(CreatorCollectionId(CreatorCollectionKind.SEASON, 40002), collection.key)
        val routes = mutableListOf<String>()
        // CreatorCollectionClick builds a handler from the state and the collection, and invoking
        // it sends one route. The title query after the prefix is not checked. The route doubles
        // as the assertion message, so a failure shows it.
        CreatorCollectionClick(vm.uiState.value, collection, routes::add).invoke()
        assertTrue(routes.single(), routes.single().startsWith("space/10003/collection/season/40002?title="))
    }

    @Test
    fun collectionVideosOfASeasonAndOfASeries() {
        val vm = UpCollectionViewModel(account.creators)
        vm.dispatch(UpCollectionAction.Enter(10003, CreatorCollectionId(CreatorCollectionKind.SEASON, 40002)))
        awaitUntil { vm.uiState.value.run { items.isNotEmpty() && !loading } }
        // The expected order is the seed's aid list mapped to bvids, and the whole season fits in
        // one page.
        val season = seed.seasons.single { it.id == 40002L }.aids.map { aid -> seed.videos.single { it.aid == aid }.bvid }
        assertEquals(season, vm.uiState.value.items.map { it.bvid })
        assertFalse(vm.uiState.value.hasMore)

        vm.dispatch(UpCollectionAction.Enter(10001, CreatorCollectionId(CreatorCollectionKind.SERIES, 50001)))
        // Waiting on mid == 10001 keeps the earlier season items from satisfying the wait before
        // the series has loaded.
        awaitUntil { vm.uiState.value.run { mid == 10001L && items.isNotEmpty() && !loading } }
        val series = seed.series.single { it.id == 50001L }.aids.map { aid -> seed.videos.single { it.aid == aid }.bvid }
        assertEquals(series.toSet(), vm.uiState.value.items.map { it.bvid }.toSet())
    }

    @Test
    fun followIsAppliedAtOnceButUnfollowWaitsForConfirmation() {
        account.login()
        // The viewer's following collection in the server's state; the asserts below read it after
        // each step to see what the server recorded.
        val following = account.stub.state.user(20001)!!.following
        val vm = CreatorFollowViewModel(account.accounts, account.session)
        vm.enter(10002)
        awaitUntil { vm.uiState.value.run { following != null && !busy } }
        assertEquals(false, vm.uiState.value.following)

        vm.toggle()
        awaitUntil { !vm.uiState.value.busy }
        assertEquals(true, vm.uiState.value.following)
        assertTrue(10002L in following)

        // Toggling while followed only raises the confirmation, at once and without a wait. Cancel
        // drops it, and the server still lists 10002.
        vm.toggle()
        assertTrue(vm.uiState.value.confirmUnfollow)
        vm.cancel()
        assertFalse(vm.uiState.value.confirmUnfollow)
        assertTrue(10002L in following)

        // Toggle, then confirm, is the order that sends the unfollow.
        vm.toggle()
        vm.confirm()
        awaitUntil { !vm.uiState.value.busy }
        assertEquals(false, vm.uiState.value.following)
        assertFalse(10002L in following)
    }
}
