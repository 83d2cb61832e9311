/*
 * Finishes a quality switch. It reads the player position and saves a checkpoint. If the captured
 * generation still matches sourceGeneration, it prepares playback at qn from that position, using
 * the earlier play state and recovery candidate.
 */
package com.example.bilitv.feature.player

internal class PlayerQualityChangeCompletion(
    private val viewModel: PlayerViewModel,
    private val generation: Long,
    private val qn: Int,
    private val wasPlaying: Boolean,
    private val recovery: PlayerViewModel.QualitySourceRecovery?,
) {
    suspend fun complete(): Boolean {
        val checkpoint = viewModel.controller.currentPosition()
        viewModel.saveCheckpoint()
        // A different generation means a newer source change took over, so false is returned
        // without preparing.
        val shouldContinue = generation == viewModel.sourceGeneration
        val prepared = shouldContinue
        return if (prepared) {
            viewModel.preparePlayback(
                quality = qn,
                resumeMs = checkpoint,
                generation = generation,
                playWhenReady = wasPlaying,
                qualityRecoveryCandidate = recovery
            )
            true
        } else {
            false
        }
    }
}
