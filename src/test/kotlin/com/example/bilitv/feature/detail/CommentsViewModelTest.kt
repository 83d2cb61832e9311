/*
 * Tests the comment and reply view models against the stub server's seeded threads, through the
 * app's CommentRepository. Each view model is driven by dispatch, and StateFlow.await runs the
 * main looper until a condition on uiState holds. Paging is checked by loading until hasMore is
 * false, and the two sorts are checked by their first non-pinned ids. A failed sort switch and a
 * video with comments closed are checked too, as are the replies under one root comment.
 */
package com.example.bilitv.feature.detail

import android.app.Application
import com.example.bilitv.core.content.CommentRepository
import com.example.bilitv.core.model.CommentAvailability
import com.example.bilitv.core.model.CommentSort
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Comments and replies through their view models and the app's repository against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommentsViewModelTest {
    /**
     * A fresh StubApp, and so a fresh stub server, is started before each test and stopped after
     * it.
     */
    private lateinit var app: StubApp

    @Before
    fun start() {
        app = StubApp()
    }

    @After
    fun stop() = app.stop()

    /**
     * Returns the same model once the first page has loaded, so calls can be chained.
     */
    private fun VideoCommentsViewModel.enter(aid: Long) = apply {
        dispatch(VideoCommentsAction.Enter(aid))
        uiState.await { !it.loading }
    }

    @Test
    fun commentsPageOnAndSortByHotOrLatest() {
        val model = VideoCommentsViewModel(app.comments).enter(100001)
        assertTrue(model.uiState.value.hasMore)
        model.dispatch(VideoCommentsAction.LoadMore)
        val all = model.uiState.await { !it.loadingMore && !it.hasMore }.items
        // 23 comments and the pinned one, each once.
        assertEquals(24, all.distinctBy { it.id }.size)
        // Pinned comments are left out so that the hot order starts at 1000024 then 1000020 rather
        // than by id.
        assertEquals(listOf(1000024L, 1000020L), all.filterNot { it.isPinned }.take(2).map { it.id })

        model.dispatch(VideoCommentsAction.SortSelected(CommentSort.LATEST))
        val latest = model.uiState.await { it.sort == CommentSort.LATEST && !it.loading }
        // Latest order begins with the highest ids, 1000024 then 1000023.
        assertEquals(listOf(1000024L, 1000023L), latest.items.filterNot { it.isPinned }.take(2).map { it.id })
    }

    @Test
    fun failedSortSwitchKeepsTheShownList() {
        // The wrapper delegates everything to the real repository but throws on any LATEST
        // request, so only the sort switch fails.
        val model = VideoCommentsViewModel(object : CommentRepository by app.comments {
            override suspend fun getComments(aid: Long, sort: CommentSort, cursor: String?) =
                if (sort == CommentSort.LATEST) throw IOException("reset") else app.comments.getComments(aid, sort, cursor)
        }).enter(100001)
        val hot = model.uiState.value.items
        model.dispatch(VideoCommentsAction.SortSelected(CommentSort.LATEST))
        val state = model.uiState.await { it.error != null }
        assertEquals(CommentSort.HOT, state.sort)
        assertEquals(CommentSort.LATEST, state.failedSort)
        // After the failure the sort stays HOT, failedSort records LATEST and the list shown is
        // unchanged.
        assertEquals(hot, state.items)
    }

    @Test
    fun closedCommentsAreDisabledNotAnError() {
        // Video 100016 is seeded with its comments closed.
        val state = VideoCommentsViewModel(app.comments).enter(100016).uiState.value
        assertEquals(CommentAvailability.DISABLED, state.availability)
        assertTrue(state.items.isEmpty())
        assertFalse(state.hasMore)
        // Closed comments come back as DISABLED availability with an empty list, no further page
        // and no error.
        assertNull(state.error)
    }

    @Test
    fun repliesLoadRootAndNextPage() {
        val model = CommentRepliesViewModel(app.comments)
        // Enter takes the video's aid and the id of the root comment whose replies are loaded.
        model.dispatch(CommentRepliesAction.Enter(100001, 1000001))
        val first = model.uiState.await { !it.loading }
        assertEquals(1000001L, first.root?.id)
        assertTrue(first.hasMore)
        model.dispatch(CommentRepliesAction.LoadMore)
        val all = model.uiState.await { !it.loadingMore && !it.hasMore }
        assertEquals(23, all.items.size)
        // All 23 replies across both pages belong to root 1000001.
        assertTrue(all.items.all { it.rootId == 1000001L })
    }
}
