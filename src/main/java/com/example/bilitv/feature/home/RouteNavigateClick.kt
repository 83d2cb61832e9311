/*
 * Click handler that passes its fixed route to onNavigate on every invocation.
 */
package com.example.bilitv.feature.home

internal class RouteNavigateClick(
    private val onNavigate: (String) -> Unit,
    private val route: String
) : () -> Unit {
    override fun invoke() {
        onNavigate(route)
    }
}
