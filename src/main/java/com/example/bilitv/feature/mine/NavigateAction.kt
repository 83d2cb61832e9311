/*
 * Click callback that passes its fixed route to the navigation handler.
 */
package com.example.bilitv.feature.mine

internal class NavigateAction(
    private val onNavigate: (String) -> Unit,
    private val route: String,
) : () -> Unit {
    override fun invoke() = onNavigate(route)
}
