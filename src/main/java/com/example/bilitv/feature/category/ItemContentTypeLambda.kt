/*
 * Content-type lookup for lazy list items that returns null for every index.
 */
package com.example.bilitv.feature.category

@Suppress("FunctionName")
class ItemContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
