/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.bilitv.feature.live

private object LiveAreaBarNullKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return null
    }
}
