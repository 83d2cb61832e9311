/*
 * Immutable follow state keyed by mid, where following defaults to null as a third value beside
 * true and false.
 */
package com.example.bilitv.feature.dynamic

data class CreatorFollowState(
    val mid: Long = 0,
    val following: Boolean? = null,
    val busy: Boolean = false,
    val confirmUnfollow: Boolean = false,
    val ownSpace: Boolean = false,
    val loggedIn: Boolean = false,
    val error: String? = null,
)
