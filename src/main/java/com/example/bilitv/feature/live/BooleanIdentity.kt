/*
 * A suspending function object that returns its Boolean argument unchanged.
 */
package com.example.bilitv.feature.live

private class BooleanIdentity : suspend (Boolean) -> Boolean {
override suspend fun invoke(value: Boolean): Boolean = value
}
