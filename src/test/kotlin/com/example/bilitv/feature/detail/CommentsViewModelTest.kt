package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.CommentAvailability
import com.example.bilitv.core.model.CommentPage
import com.example.bilitv.core.model.CommentRepliesPage
import com.example.bilitv.core.model.CommentSort
import com.example.bilitv.core.model.VideoComment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class CommentsViewModelTest {
    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    private fun comment(id: Long, rootId: Long = 0) = VideoComment(id = id, aid = 7, rootId = rootId, parentId = rootId)

    // Two pages per sort; HOT starts at id 1, LATEST at id 11.
    private val repository = FakeCommentRepository { _, sort, cursor ->
        val base = if (sort == CommentSort.HOT) 1L else 11L
        if (cursor == null) CommentPage(listOf(comment(base), comment(base + 1)), hasMore = true, nextCursor = "c2")
        else CommentPage(listOf(comment(base + 2)), hasMore = false)
    }

    @Test
    fun commentsLoadPageAfterPageAndBySort() {
        val model = VideoCommentsViewModel(repository)
        model.dispatch(VideoCommentsAction.Enter(7))
        model.dispatch(VideoCommentsAction.LoadMore)
        assertEquals(listOf(1L, 2L, 3L), model.uiState.value.items.map { it.id })
        assertFalse(model.uiState.value.hasMore)

        model.dispatch(VideoCommentsAction.SortSelected(CommentSort.LATEST))
        assertEquals(CommentSort.LATEST, model.uiState.value.sort)
        assertEquals(listOf(11L, 12L), model.uiState.value.items.map { it.id })
        assertEquals(listOf("7 HOT null", "7 HOT c2", "7 LATEST null"), repository.calls)
    }

    @Test
    fun failedSortSwitchKeepsTheShownList() {
        val failing = FakeCommentRepository { aid, sort, cursor ->
            if (sort == CommentSort.LATEST) error("down") else repository.pages(aid, sort, cursor)
        }
        val model = VideoCommentsViewModel(failing)
        model.dispatch(VideoCommentsAction.Enter(7))
        model.dispatch(VideoCommentsAction.SortSelected(CommentSort.LATEST))
        val state = model.uiState.value
        assertEquals(CommentSort.HOT, state.sort)
        assertEquals(CommentSort.LATEST, state.failedSort)
        assertEquals(listOf(1L, 2L), state.items.map { it.id })
    }

    @Test
    fun disabledCommentsShowNoItems() {
        val model = VideoCommentsViewModel(FakeCommentRepository { _, _, _ ->
            CommentPage(hasMore = true, availability = CommentAvailability.DISABLED)
        })
        model.dispatch(VideoCommentsAction.Enter(7))
        val state = model.uiState.value
        assertEquals(CommentAvailability.DISABLED, state.availability)
        assertEquals(emptyList<VideoComment>(), state.items)
        assertFalse(state.hasMore)
        assertNull(state.error)
    }

    @Test
    fun repliesLoadRootAndNextPage() {
        repository.replies = { page ->
            CommentRepliesPage(listOf(comment(100L + page, rootId = 1)), root = comment(1), page = page, hasMore = page == 1)
        }
        val model = CommentRepliesViewModel(repository)
        model.dispatch(CommentRepliesAction.Enter(7, 1))
        model.dispatch(CommentRepliesAction.LoadMore)
        val state = model.uiState.value
        assertEquals(1L, state.root?.id)
        assertEquals(listOf(101L, 102L), state.items.map { it.id })
        assertFalse(state.hasMore)
        assertEquals(listOf("replies 7 1 1", "replies 7 1 2"), repository.calls)
    }
}
