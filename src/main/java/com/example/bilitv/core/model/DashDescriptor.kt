/*
 * Serializable pair of DASH video and audio track lists, either of which may be empty.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DashDescriptor(
    val video: List<DashTrack>,
    val audio: List<DashTrack>,
)
