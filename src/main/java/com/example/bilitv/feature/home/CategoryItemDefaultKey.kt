/*
 * Returns null for any item, so no item gets an explicit key.
 */
package com.example.bilitv.feature.home

private object CategoryItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
