/*
 * Serializable choice between two comment orderings, hot or latest.
 */
package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class CommentSort { HOT, LATEST }
