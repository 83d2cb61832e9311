/*
 * Extension that returns its Boolean receiver unchanged.
 */
package com.example.bilitv.feature.search

private fun Boolean.passThrough(): Boolean = this
