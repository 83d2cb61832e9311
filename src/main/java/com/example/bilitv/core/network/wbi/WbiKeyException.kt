/*
 * Exception carrying only a message, thrown by the provider when fetching keys fails.
 */
package com.example.bilitv.core.network.wbi

class WbiKeyException(message: String) : Exception(message)
