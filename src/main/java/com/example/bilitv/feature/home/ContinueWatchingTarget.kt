/*
 * Two resume destinations: a bvid/cid pair, or a season and episode id.
 */
package com.example.bilitv.feature.home

sealed interface ContinueWatchingTarget {
    data class Ugc(val bvid: String, val cid: Long) : ContinueWatchingTarget

    data class Pgc(val seasonId: Long, val epId: Long) : ContinueWatchingTarget
}
