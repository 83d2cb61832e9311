/*
 * Suspending predicate that is true only when a count equals expectedCount.
 */
package com.example.bilitv.feature.home

class CountMatcher(val expectedCount: Int) : suspend (Int) -> Boolean {
    override suspend fun invoke(count: Int): Boolean = count == expectedCount
}
