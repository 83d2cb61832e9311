/*
 * Fetches the next collection page, failing with IllegalArgumentException when nextAid is null.
 */
package com.example.bilitv.feature.player

internal suspend fun PlayerViewModel.fetchCollectionPage(load: CollectionPageLoad) = videoRepository.getVideoCollectionPage(load.seed, requireNotNull(load.nextAid))
