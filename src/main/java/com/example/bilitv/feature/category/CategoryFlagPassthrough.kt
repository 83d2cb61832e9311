/*
 * Suspending callable that returns its Boolean argument unchanged and does nothing else.
 */
package com.example.bilitv.feature.category

internal class CategoryFlagPassthrough {
    suspend operator fun invoke(flag: Boolean): Boolean = flag
}
