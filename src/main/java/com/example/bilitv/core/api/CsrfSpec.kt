/*
 * Pairs a CSRF parameter name with where it goes in a request.
 */
package com.example.bilitv.core.api

data class CsrfSpec(val parameterName: String, val location: ParameterLocation)
