/*
 * A key function that returns null for any item it is given.
 */
package com.example.bilitv.feature.mine

private object MineFavoritesNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
