/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.example.bilitv.feature.detail

fun relatedNoContentType(item: Any?): Any? = null
