/*
 * Exception for unusable responses, such as empty or undecodable bodies.
 */
package com.example.bilitv.core.network

class ApiResponseException(endpoint: String, reason: String) :
    Exception("$endpoint response failure ($reason)")
