/*
 * Mutable slot for an optional callback taking two Ints and returning a Boolean.
 */
package com.example.bilitv.feature.player

class TvPlayerInteractionInput { var handle: ((Int, Int) -> Boolean)? = null }
