/*
 * Builds the creator space route from the video owner's id, name and avatar, passing through
 * creatorSpaceRoute's nullable result.
 */
package com.example.bilitv.feature.detail

import com.example.bilitv.core.model.VideoDetail
import com.example.bilitv.core.ui.creatorSpaceRoute

fun detailCreatorRoute(detail: VideoDetail): String? =
    creatorSpaceRoute(
        detail.ownerMid,
        detail.ownerName,
        detail.ownerAvatar
    )
