/*
 * Exception type that carries only a message string, with no wrapped cause.
 */
package com.example.bilitv.core.auth.impl

class WebQrException(message: String) : Exception(message)
