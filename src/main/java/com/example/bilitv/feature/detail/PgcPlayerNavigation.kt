/*
 * Builds the player route from the season id and the episode's epId; for example, season 5 with
 * epId 42 gives player/pgc/5?epId=42.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.PgcEpisode

internal class PgcPlayerNavigation(
    private val onNavigate: (String) -> Unit,
    private val seasonId: Long,
    private val episode: PgcEpisode,
) : () -> Unit {
    override fun invoke() {
        onNavigate("player/pgc/$seasonId?epId=${episode.epId}")
    }
}
