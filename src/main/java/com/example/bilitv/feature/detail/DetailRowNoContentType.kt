/*
 * Returns null for every item, so no row item gets a content type.
 */
package com.example.bilitv.feature.detail

internal object DetailRowNoContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
