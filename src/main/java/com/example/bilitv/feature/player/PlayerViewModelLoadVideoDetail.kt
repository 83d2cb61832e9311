/*
 * Fetches a video's detail by aid; a null lookupAid throws NullPointerException.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.VideoDetail

internal suspend fun PlayerViewModel.loadVideoDetail(lookupAid: Long?): VideoDetail {
    return videoRepository.getDetailByAid(lookupAid!!)
}
