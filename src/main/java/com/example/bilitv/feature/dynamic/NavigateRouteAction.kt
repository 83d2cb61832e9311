/*
 * Builds a callback that passes a fixed route to onNavigate when invoked.
 */
package com.example.bilitv.feature.dynamic

private fun navigateRouteAction(
    onNavigate: (String) -> Unit,
    route: String
): () -> Unit = { onNavigate(route) }
