/*
 * Suspending helper that returns the given flag unchanged.
 */
package com.example.bilitv.feature.dynamic

private suspend fun flagValue(flag: Boolean): Boolean = flag
