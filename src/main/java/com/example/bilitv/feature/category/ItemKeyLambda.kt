/*
 * Item-key lookup that passes an index and the item stored at that index to key.
 */
package com.example.bilitv.feature.category

@Suppress("FunctionName")
class ItemKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
