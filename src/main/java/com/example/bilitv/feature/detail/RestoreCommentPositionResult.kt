package com.example.bilitv.feature.detail

// Predicate used while restoring the comment position: passes the observed flag through unchanged.
internal suspend fun restoreCommentPositionResult(value: Boolean): Boolean = value
