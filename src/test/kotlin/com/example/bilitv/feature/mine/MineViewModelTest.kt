/*
 * Unit tests for MineViewModel's history paging and its login gate. They use FakeAccount, which
 * answers history pages from a map and logs every request, and FakeSession. MainDispatcherRule's
 * dispatcher runs both runTest and the view model's work, so advanceUntilIdle finishes every
 * pending load before each assertion.
 */
package com.example.bilitv.feature.mine

import android.app.Application
import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.model.PageResult
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.feature.browsetest.FakeSession
import com.example.bilitv.feature.browsetest.MainDispatcherRule
import com.example.bilitv.feature.browsetest.card
import com.example.bilitv.feature.browsetest.unused
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MineViewModelTest {
    @get:Rule val main = MainDispatcherRule()

    /**
     * Every member except getHistoryPage is delegated to unused(); the calls list records each
     * cursor requested, in order.
     */
    class FakeAccount : AccountRepository by unused() {
        val calls = mutableListOf<String>()
        var historyPages = mapOf<String?, PageResult<VideoCard>>(null to PageResult(listOf(card("BVh1")), "c2", true))
        override suspend fun getHistoryPage(cursorKey: String?): PageResult<VideoCard> {
            calls += "history $cursorKey"
            // getValue throws for a cursor missing from the map, so an unplanned request fails the
            // test.
            return historyPages.getValue(cursorKey)
        }
    }

    private val account = FakeAccount()
    /**
     * A var, so a test can swap in a different session before viewModel() builds the view model.
     */
    private var session = FakeSession("42")

    /**
     * Runs the loads started in the constructor to completion before a test dispatches anything.
     */
    private fun TestScope.viewModel() = MineViewModel(session, account).also { advanceUntilIdle() }

    @Test
    fun historyPagesByCursorAndStopsWhenTheCursorRepeats() = runTest(main.dispatcher) {
        // The second page returns the cursor "c2" that was used to request it.
        account.historyPages = mapOf(
            null to PageResult(listOf(card("BVh1")), "c2", true),
            "c2" to PageResult(listOf(card("BVh1"), card("BVh2")), "c2", true),
        )
        val vm = viewModel()
        vm.dispatch(MineAction.LoadMore)
        advanceUntilIdle()
        // No third request follows: the repeated cursor stops paging.
        assertEquals(listOf("history null", "history c2"), account.calls)
        assertEquals(listOf("BVh1"), vm.uiState.value.items.map { it.bvid })
        // The page with the repeated cursor is not appended at all; BVh2 is missing and an append
        // error is shown.
        assertTrue(vm.uiState.value.error!!.startsWith("追加加载失败"))
    }

    @Test
    fun loggedOutUsersLoadNothingUntilTheyLogIn() = runTest(main.dispatcher) {
        // A session built without an id is logged out.
        session = FakeSession()
        val vm = viewModel()
        vm.dispatch(MineAction.Enter)
        advanceUntilIdle()
        assertTrue(account.calls.isEmpty())
        // Logging in triggers the history load without any further action.
        session.login("7")
        advanceUntilIdle()
        assertEquals(listOf("history null"), account.calls)
        assertEquals(listOf("BVh1"), vm.uiState.value.items.map { it.bvid })
    }
}
