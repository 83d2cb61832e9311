/*
 * Exception type for failures in account data operations, with an optional cause.
 */
package com.example.bilitv.core.content

class AccountDataException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
