/*
 * Zero-argument callback that hands a fixed route to onNavigate when invoked.
 */
package com.example.bilitv.feature.category

@Suppress("FunctionName")
internal class NavigateRouteAction(
    private val onNavigate: (String) -> Unit,
    private val route: String,
) : () -> Unit {
    override fun invoke() {
        onNavigate(route)
    }
}
