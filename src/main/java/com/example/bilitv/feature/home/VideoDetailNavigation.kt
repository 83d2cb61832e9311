/*
 * Wraps a fixed detail route as a no-argument callback that passes it to onNavigate.
 */
package com.example.bilitv.feature.home

private class VideoDetailNavigation(
    private val detailRoute: String,
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(detailRoute)
    }
}
