/*
 * Runs the refresh inside a supervisorScope, which supplies the CoroutineScope receiver that
 * refresh needs and keeps one failing lookup from cancelling its sibling.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoDetail
import kotlinx.coroutines.supervisorScope

internal class InteractionStatusSupervisor(private val generation: Long, private val viewModel: DetailViewModel, private val accountKey: String, private val detail: VideoDetail) {
    suspend operator fun invoke() {
        supervisorScope {
            with(InteractionStatusRefresh(generation, viewModel, accountKey, detail)) {
                refresh()
            }
        }
    }
}
