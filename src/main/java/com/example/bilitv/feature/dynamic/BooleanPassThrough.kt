/*
 * A suspend function object that returns its Boolean argument unchanged.
 */
package com.example.bilitv.feature.dynamic

private class BooleanPassThrough : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = value
}
