/*
 * Fetches a Pgc season by its id through videoRepository.
 */
package com.example.bilitv.feature.player

internal suspend fun PlayerViewModel.fetchPgcSeason(seasonId: Long) = videoRepository.getPgcSeason(seasonId)
