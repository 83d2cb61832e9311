/*
 * Zero-argument callback that passes its fixed destination to onNavigate.
 */
package com.example.bilitv.feature.dynamic

private class NavigateToDestination(
    private val onNavigate: (String) -> Unit,
    private val destination: String
) : () -> Unit {
    override fun invoke() {
        onNavigate(destination)
    }
}
