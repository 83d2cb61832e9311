/*
 * Packs a fixed route into a callback that navigates there when invoked.
 */
package com.example.bilitv.feature.detail

internal class NavigateRouteAction(
    private val navigateWithFocus: (String) -> Unit,
    private val route: String
) : () -> Unit {
    override fun invoke() {
        navigateWithFocus(route)
    }
}
