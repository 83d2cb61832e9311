/*
 * Signals that a dynamic feed response could not be mapped.
 */
package com.example.bilitv.core.content.impl

internal class DynamicFeedMappingException(message: String) : IllegalStateException(message)
