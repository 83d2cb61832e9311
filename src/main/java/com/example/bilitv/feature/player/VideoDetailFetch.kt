/*
 * Fetches a video's detail by bvid through videoRepository.
 */
package com.example.bilitv.feature.player

internal suspend fun PlayerViewModel.fetchVideoDetail(bvid: String) = videoRepository.getDetail(bvid)
