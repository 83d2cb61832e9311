/*
 * Tracks whether the signed-in user follows the creator with id mid and lets them follow or
 * unfollow, publishing one CreatorFollowState through uiState. refresh reads the status on entry
 * to a new mid and on each session emission. toggle follows directly but asks for confirmation
 * before unfollowing, which confirm then performs. Each request takes a fresh generation as its
 * token, and only the newest request may write its result, error or busy flag.
 */
package com.example.bilitv.feature.dynamic

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.bilitv.core.auth.SessionRepository
import com.example.bilitv.core.content.AccountRepository

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CreatorFollowViewModel @Inject constructor(
    private val accounts: AccountRepository,
    private val sessions: SessionRepository,
) : ViewModel() {

    private val state = MutableStateFlow(CreatorFollowState())
    val uiState: StateFlow<CreatorFollowState> = state.asStateFlow()
    // Bumped per request so results of superseded requests are ignored.
    private var generation = 0L
    private var job: Job? = null

    init {
        // Each session emission re-reads the status, so a login, logout or user change updates
        // ownSpace and loggedIn.
        viewModelScope.launch { sessions.session.collect { refresh() } }
    }

    fun enter(mid: Long) {
        if (mid != state.value.mid) {
            state.value = CreatorFollowState(mid = mid)
            refresh()
        }
    }

    fun refresh() {
        val mid = state.value.mid
        val session = sessions.session.value
        // A userId of "42" with mid 42 gives own = true, which blocks all follow actions; a
        // missing or non-numeric userId never matches.
        val own = session.userId?.toLongOrNull() == mid
        val token = ++generation
        job?.cancel()
        state.value = state.value.copy(following = null, busy = false, confirmUnfollow = false, ownSpace = own, loggedIn = session.isLoggedIn, error = null)
        // When logged out, on one's own space or with no valid mid (0 or less), following stays
        // null and nothing is fetched.
        if (!session.isLoggedIn || own || mid <= 0L) return
        state.value = state.value.copy(busy = true)
        job = viewModelScope.launch {
            try {
                val following = withTimeout(15_000) { accounts.isFollowing(mid) }
                if (token == generation) state.value = state.value.copy(following = following)
            } catch (_: TimeoutCancellationException) {
                if (token == generation) state.value = state.value.copy(error = "关注状态读取超时，请重试")
            } catch (error: CancellationException) {
                if (token == generation) state.value = state.value.copy(busy = false)
                throw error
            } catch (_: Exception) {
                if (token == generation) state.value = state.value.copy(error = "关注状态读取失败，请重试")
            }
            if (token == generation) state.value = state.value.copy(busy = false)
        }
    }

    fun toggle() {
        val current = state.value
        if (current.busy || current.ownSpace) return
        if (!current.loggedIn) { state.value = current.copy(error = "请先登录后关注"); return }
        // An unknown status is read again, so no write is sent until following is known.
        if (current.following == null) { refresh(); return }
        if (current.following) state.value = current.copy(confirmUnfollow = true) else apply(unfollow = false)
    }

    fun cancel() { if (!state.value.busy) state.value = state.value.copy(confirmUnfollow = false) }

    fun confirm() { if (state.value.confirmUnfollow) apply(unfollow = true) }

    private fun apply(unfollow: Boolean) {
        val current = state.value
        if (current.busy || current.following == null || current.ownSpace || !current.loggedIn) return
        val token = ++generation
        state.value = current.copy(busy = true, confirmUnfollow = false, error = null)
        job = viewModelScope.launch {
            try {
                // Both the write and the read-back share one 15-second limit, and the read-back
                // decides the shown state.
                val actual = withTimeout(15_000) {
                    accounts.setFollowing(current.mid, following = unfollow.not())
                    accounts.isFollowing(current.mid)
                }
                val converged = actual == (unfollow.not())
                // A follow (unfollow = false) whose read-back returns false is not converged, so
                // following becomes null and an error asks for a re-read.
                if (token == generation) state.value = state.value.copy(following = actual.takeIf { converged }, error = if (converged) null else "关注结果仍待确认，请重试读取状态")
                if (token == generation) state.value = state.value.copy(busy = false)
            } catch (_: TimeoutCancellationException) {
                // After a timeout the outcome is unknown, so following is cleared and the write is
                // not resent.
                if (token == generation) state.value = state.value.copy(following = null, error = "关注操作等待超时，请重试读取状态；不会自动重复提交")
                if (token == generation) state.value = state.value.copy(busy = false)
            } catch (error: CancellationException) {
                if (token == generation) state.value = state.value.copy(busy = false)
                throw error
            } catch (_: Exception) {
                if (token == generation) state.value = state.value.copy(following = null, error = "关注操作结果未确认，请重试读取状态；不会自动重复提交")
                if (token == generation) state.value = state.value.copy(busy = false)
            }
        }
    }
}
