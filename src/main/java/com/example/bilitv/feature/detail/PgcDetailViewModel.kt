/*
 * Loads one PGC season through VideoRepository and exposes it as a StateFlow of PgcDetailUiState,
 * replacing the whole state at each step: loading, then season or error. load remembers the
 * requested id and cancels any earlier job, so only the latest request writes the state; retry
 * reissues that id with force.
 */
package com.example.bilitv.feature.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.model.PgcSeason

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PgcDetailViewModel @Inject constructor(
    private val videoRepository: VideoRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PgcDetailUiState())
    val uiState: StateFlow<PgcDetailUiState> = _uiState.asStateFlow()

    /**
     * Stays zero until a valid load, so retry does nothing before then.
     */
    private var requestedSeasonId: Long = 0L
    private var loadJob: Job? = null

    fun load(seasonId: Long, force: Boolean = false) {
        if (seasonId <= 0L) {
            _uiState.value = PgcDetailUiState(error = "影视标识无效")
            return
        }
        // Skip a repeated request for the same season that is loading or already loaded
        if (!force && requestedSeasonId == seasonId && (_uiState.value.loading || _uiState.value.season != null)) {
            return
        }

        requestedSeasonId = seasonId
        // Cancelling here keeps a slower reply for an earlier season from overwriting the state of
        // this one.
        loadJob?.cancel()
        _uiState.value = PgcDetailUiState(loading = true)
        loadJob = viewModelScope.launch {
            try {
                val season: PgcSeason = videoRepository.getPgcSeason(seasonId)
                _uiState.value = PgcDetailUiState(season = season)
            } catch (error: CancellationException) {
                // Rethrown so that a cancelled load, such as one replaced by a newer request, is
                // not shown as an error.
                throw error
            } catch (error: Exception) {
                _uiState.value = PgcDetailUiState(error = error.message ?: "影视信息加载失败")
            }
        }
    }

    fun retry() {
        if (requestedSeasonId > 0L) load(requestedSeasonId, force = true)
    }
}
