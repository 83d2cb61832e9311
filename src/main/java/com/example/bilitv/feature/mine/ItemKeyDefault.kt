/*
 * Key function that returns null for every index.
 */
package com.example.bilitv.feature.mine

private object ItemKeyDefault : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
