package com.example.bilitv.feature.live

private class LivePlayerPassThrough {
    /**
     * Suspending identity: returns the given flag unchanged.
     */
    suspend operator fun invoke(event: Boolean): Boolean = event
}
