/*
 * Suspending predicate that is true only when the appended index exceeds the stored index.
 */
package com.example.bilitv.feature.search

private class AppendFocusAfter(private val index: Int) : suspend (Int) -> Boolean {
    override suspend fun invoke(appendedIndex: Int): Boolean = appendedIndex > index
}
