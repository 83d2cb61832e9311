/*
 * Reports whether the next index has run past the choice list; with three choices, index 3 gives
 * true.
 */
package com.example.bilitv.feature.category

import com.example.bilitv.core.model.PgcFilterChoice

@Suppress("FunctionName")
internal class FilterIndexPastEnd(
    private val choices: List<PgcFilterChoice>,
) : suspend (Int) -> Boolean {
    override suspend fun invoke(nextIndex: Int): Boolean = nextIndex >= choices.size
}
