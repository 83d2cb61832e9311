/*
 * A key function that ignores its argument and always returns null.
 */
package com.example.bilitv.feature.search

object SearchKeywordNoKey : Function1<Any?, Nothing?> {
    override fun invoke(keyword: Any?): Nothing? = null
}
