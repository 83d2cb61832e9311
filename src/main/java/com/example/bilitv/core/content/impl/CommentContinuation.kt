/*
 * Bundles an aid, a comment sort and an offset string into one kotlinx-serializable value.
 */
package com.example.bilitv.core.content.impl

import com.example.bilitv.core.model.CommentSort
import kotlinx.serialization.Serializable

@Serializable
internal data class CommentContinuation(
    val aid: Long,
    val sort: CommentSort,
    val offset: String,
)
