package com.example.bilitv.feature.dynamic

/**
 * Separate from the UP-list limit, so each can be tuned alone.
 */
private const val MAX_CONSECUTIVE_EMPTY_FEED_PAGE_SKIPS = 3

private const val MAX_CONSECUTIVE_EMPTY_UP_PAGE_SKIPS = 3
